// Stand-in for the platform: the id of a linked bill row: the table of its entity and the bill id.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long mainTableId;
    private final Long billId;

    public BFRowId(Long mainTableId, Long billId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }
}
