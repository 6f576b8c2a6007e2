/*
 * The message interfaces of the Alipay enterprise code.
 */
package kd.fi.er.common.model.alipay;

/**
 * 支付宝企业码消息接口
 */
public enum AlipayEnum {

    /**
     * 消费变更通知
     */
    CONSUMERCHANGE("alipay.commerce.ec.consume.change.notify"),
    /**
     * 凭证（票据）变更通知
     */
    VOUCHERCHANGE("alipay.commerce.ec.voucher.change.notify");

    private final String apiUrl;

    AlipayEnum(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }
}
