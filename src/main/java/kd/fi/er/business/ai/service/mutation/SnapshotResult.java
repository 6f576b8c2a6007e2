/*
 * The current state of a bill as the snapshot service read it.
 */
package kd.fi.er.business.ai.service.mutation;

import java.io.Serializable;

/**
 * The current state of a bill as the snapshot service read it (id, number, status code and name),
 * or why it could not be read.
 */
public class SnapshotResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String billId;
    private final String billNo;
    private final String statusCode;
    private final String statusName;
    private final String errorMessage;

    private SnapshotResult(boolean success, String billId, String billNo, String statusCode, String statusName,
                           String errorMessage) {
        this.success = success;
        this.billId = billId;
        this.billNo = billNo;
        this.statusCode = statusCode;
        this.statusName = statusName;
        this.errorMessage = errorMessage;
    }

    public static SnapshotResult success(String billId, String billNo, String statusCode, String statusName) {
        return new SnapshotResult(true, billId, billNo, statusCode, statusName, null);
    }

    public static SnapshotResult failed(String errorMessage) {
        return new SnapshotResult(false, null, null, null, null, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
