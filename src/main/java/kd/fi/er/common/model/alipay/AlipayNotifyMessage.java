/*
 * An Alipay notification (consumption or voucher change) in one form.
 */
package kd.fi.er.common.model.alipay;

/**
 * 支付宝通知消息的统一形式（消费变更或凭证变更）
 */
public class AlipayNotifyMessage {

    /**
     * There are no setters, so the fields are written only by the two factory methods and a
     * message does not change once built.
     */
    private String payNo;
    private String employeeId;
    private String notifyReason;
    private String consumeType;
    private String relatedPayNo;
    private String expenseType;

    /**
     * Copies all six consumption fields, reading the pay number through getPayno with a lower-case
     * n. A null model gives a message with every field null, not a null message.
     */
    public static AlipayNotifyMessage fromConsume(ConsumeChangeModel model) {
        AlipayNotifyMessage message = new AlipayNotifyMessage();
        if (model != null) {
            message.payNo = model.getPayno();
            message.employeeId = model.getEmployeeId();
            message.notifyReason = model.getNotifyReason();
            message.consumeType = model.getConsumeType();
            message.relatedPayNo = model.getRelatedPayNo();
            message.expenseType = model.getExpenseType();
        }
        return message;
    }

    /**
     * A voucher notice has only pay number, employee and reason, so consumeType, relatedPayNo and
     * expenseType stay null on messages built here and their getters return null.
     */
    public static AlipayNotifyMessage fromVoucher(VoucherChangeModel model) {
        AlipayNotifyMessage message = new AlipayNotifyMessage();
        if (model != null) {
            message.payNo = model.getPayNo();
            message.employeeId = model.getEmployeeId();
            message.notifyReason = model.getNotifyReason();
        }
        return message;
    }

    public String getPayNo() {
        return payNo;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getNotifyReason() {
        return notifyReason;
    }

    public String getConsumeType() {
        return consumeType;
    }

    public String getRelatedPayNo() {
        return relatedPayNo;
    }

    public String getExpenseType() {
        return expenseType;
    }
}
