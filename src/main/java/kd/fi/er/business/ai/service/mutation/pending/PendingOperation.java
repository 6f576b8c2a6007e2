/*
 * A prepared control operation waiting for the user's confirmation.
 */
package kd.fi.er.business.ai.service.mutation.pending;

import java.io.Serializable;

/**
 * A prepared control operation waiting for the user's confirmation: who prepared it, the action,
 * the bill and its status at prepare, when it was made and expires, and whether it was consumed or
 * cancelled. Kept in the cache as JSON (see PendingOperationManager).
 */
public class PendingOperation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pendingOperationId;
    private String userId;
    private String action;
    private String billNo;
    private String billId;
    private String billType;
    private String statusCodeAtPrepare;
    private long createdAt;
    private long expireAt;
    private boolean consumed;
    private boolean cancelled;

    /** Usable for a commit: neither consumed, cancelled nor expired. */
    public boolean isValid() {
        return !consumed && !cancelled && !isExpired();
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expireAt;
    }

    public String getPendingOperationId() {
        return pendingOperationId;
    }

    public void setPendingOperationId(String pendingOperationId) {
        this.pendingOperationId = pendingOperationId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getStatusCodeAtPrepare() {
        return statusCodeAtPrepare;
    }

    public void setStatusCodeAtPrepare(String statusCodeAtPrepare) {
        this.statusCodeAtPrepare = statusCodeAtPrepare;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(long expireAt) {
        this.expireAt = expireAt;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
