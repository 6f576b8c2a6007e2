/*
 * The outcome of a reimbursement quota check: whether the lines go over the quota, the general
 * description of the excess, and the check's own message naming the person or department.
 */
package kd.fi.er.business.daily.service.model;

public class ReimburseAmountControlResultBO {

    private boolean over;
    private String overDesc;
    private String selfMsg;

    public boolean isOver() {
        return over;
    }

    public void setOver(boolean over) {
        this.over = over;
    }

    public String getOverDesc() {
        return overDesc;
    }

    public void setOverDesc(String overDesc) {
        this.overDesc = overDesc;
    }

    public String getSelfMsg() {
        return selfMsg;
    }

    public void setSelfMsg(String selfMsg) {
        this.selfMsg = selfMsg;
    }
}
