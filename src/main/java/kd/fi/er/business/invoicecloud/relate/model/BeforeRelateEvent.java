/*
 * What the checks before an invoice relate pass report: whether to cancel it, the message and its
 * level ("error" or a tip).
 */
package kd.fi.er.business.invoicecloud.relate.model;

public class BeforeRelateEvent {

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
