/*
 * The content of an Alipay voucher change notice.
 */
package kd.fi.er.common.model.alipay;

/**
 * 支付宝凭证（票据）变更通知内容
 */
public class VoucherChangeModel {

    /**
     * These three fields are the ones shared with ConsumeChangeModel;
     * AlipayNotifyMessage.fromVoucher copies exactly these and nothing else.
     */
    private String payNo;
    private String employeeId;
    private String notifyReason;

    public String getPayNo() {
        return payNo;
    }

    public void setPayNo(String payNo) {
        this.payNo = payNo;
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
}
