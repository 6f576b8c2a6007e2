/*
 * The content of an Alipay consumption change notice.
 */
package kd.fi.er.common.model.alipay;

/**
 * 支付宝消费变更通知内容
 */
public class ConsumeChangeModel {

    /**
     * AlipayNotifyMessage.fromConsume reads this through getPayno and stores it as payNo, so
     * renaming this accessor means changing that factory too.
     */
    private String payno;
    private String employeeId;
    private String notifyReason;
    /**
     * consumeType, relatedPayNo and expenseType exist only on this model; fromConsume copies each
     * of them, while the voucher path leaves them null.
     */
    private String consumeType;
    private String relatedPayNo;
    private String expenseType;

    public String getPayno() {
        return payno;
    }

    public void setPayno(String payno) {
        this.payno = payno;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getNotifyReason() {
        return notifyReason;
    }

    public void setNotifyReason(String notifyReason) {
        this.notifyReason = notifyReason;
    }

    public String getConsumeType() {
        return consumeType;
    }

    public void setConsumeType(String consumeType) {
        this.consumeType = consumeType;
    }

    public String getRelatedPayNo() {
        return relatedPayNo;
    }

    public void setRelatedPayNo(String relatedPayNo) {
        this.relatedPayNo = relatedPayNo;
    }

    public String getExpenseType() {
        return expenseType;
    }

    public void setExpenseType(String expenseType) {
        this.expenseType = expenseType;
    }
}
