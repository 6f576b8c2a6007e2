/*
 * Operations the cashier writes back to a reimbursement; the six below only validate (before a
 * payment, refund or re-note, or before cancelling one) and change no order.
 */
package kd.fi.er.common.integrationenum;

public enum CasWriteBackOperateEnum {

    PAYVALIDATE("payValidate"),
    CANCELPAYVALIDATE("cancelPayValidate"),
    REFUNDVALIDATE("refundValidate"),
    CANCELREFUNDVALIDATE("cancelRefundValidate"),
    RENOTEVALIDATE("renoteValidate"),
    CANCELRENOTEVALIDATE("cancelRenoteValidate");

    private final String value;

    CasWriteBackOperateEnum(String value) {
        this.value = value;
    }

    /** The operation with the name (case ignored), or null. */
    public static CasWriteBackOperateEnum getWriteOperateEnumByValue(String value) {
        for (CasWriteBackOperateEnum item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
