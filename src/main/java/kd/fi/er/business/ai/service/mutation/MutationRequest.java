/*
 * A control request on one bill.
 */
package kd.fi.er.business.ai.service.mutation;

import java.io.Serializable;
import java.util.Map;

/**
 * A control request on one bill: the mode (prepare, commit, cancel), the action (submit, unsubmit,
 * invalid, push...), the bill by number and type, the pending operation a commit or cancel refers
 * to, and the payload handed to the write.
 */
public class MutationRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mode;
    private String action;
    private String billNo;
    private String billType;
    private String pendingOperationId;
    private Map<String, Object> payload;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getPendingOperationId() {
        return pendingOperationId;
    }

    public void setPendingOperationId(String pendingOperationId) {
        this.pendingOperationId = pendingOperationId;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }
}
