/*
 * The answer to an asynchronous AI recognition submission: whether the invoice cloud accepted it,
 * its message, and on success the task id under which the result is fetched later.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.resp;

import java.io.Serializable;

public class AsyncAiRecognitionRespParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String msg;
    private String taskId;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
