// Stand-in for the platform: how the push of one source bill went.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final Object billId;
    private final boolean fullSuccess;
    private final String message;

    public SourceBillReport(Object billId, boolean fullSuccess, String message) {
        this.billId = billId;
        this.fullSuccess = fullSuccess;
        this.message = message;
    }

    public Object getBillId() {
        return billId;
    }

    public boolean isFullSuccess() {
        return fullSuccess;
    }

    @Override
    public String toString() {
        return message;
    }
}
