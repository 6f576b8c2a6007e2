/*
 * The result of handling billing pool records.
 */
package kd.fi.er.common.model.invoice.pool;

/**
 * 票据池处理结果
 */
public class PoolResultModel {

    /**
     * A plainly constructed instance reads as failed with no message, because success defaults to
     * false.
     */
    private boolean success;
    private String errorMsg;

    /**
     * This builds a passing result and leaves errorMsg null, so callers get no message on success.
     */
    public static PoolResultModel success() {
        PoolResultModel result = new PoolResultModel();
        result.setSuccess(true);
        return result;
    }

    /**
     * This builds a failing result holding the given text as it is, and a null or blank message is
     * accepted unchanged.
     */
    public static PoolResultModel fail(String errorMsg) {
        PoolResultModel result = new PoolResultModel();
        result.setSuccess(false);
        result.setErrorMsg(errorMsg);
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
