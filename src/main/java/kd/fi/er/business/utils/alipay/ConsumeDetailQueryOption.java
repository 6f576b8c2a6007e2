/*
 * Lists the kinds of consumption detail that can be requested; each constant carries the string
 * that getValue returns, such as Order for transaction information.
 */
package kd.fi.er.business.utils.alipay;

public enum ConsumeDetailQueryOption {

    /**
     * 退款信息
     */
    REFUND("Refund"),
    /**
     * 交易信息
     */
    ORDER("Order"),
    /**
     * 电子票面信息
     */
    TICKET("Ticket"),
    /**
     * 多媒体信息
     */
    MULTIMEDIA("Multimedia"),
    /**
     * 合规指标结果
     */
    COMPLIANCE("Compliance");

    private final String value;

    ConsumeDetailQueryOption(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
