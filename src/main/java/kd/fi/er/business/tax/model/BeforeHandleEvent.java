/*
 * Event fired before tax is distributed: a handler may cancel the run with a message and level.
 */
package kd.fi.er.business.tax.model;

public class BeforeHandleEvent {

    private boolean cancel;
    private String msg;
    private String errLevel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getErrLevel() {
        return errLevel;
    }

    public void setErrLevel(String errLevel) {
        this.errLevel = errLevel;
    }
}
