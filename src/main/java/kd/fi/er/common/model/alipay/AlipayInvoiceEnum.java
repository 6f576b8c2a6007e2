/*
 * Alipay invoice kinds and the invoice type codes they stand for.
 */
package kd.fi.er.common.model.alipay;

/**
 * 支付宝发票种类（invoice_kind）与系统发票类型编码的对应
 */
public enum AlipayInvoiceEnum {

    /**
     * 增值税电子普通发票
     */
    PLAIN("PLAIN", "1"),
    /**
     * 增值税专用发票
     */
    SPECIAL("SPECIAL", "4"),
    /**
     * 数电普通发票
     */
    ALL_ELECTRONIC_NORMAL("ALL_ELECTRONIC_NORMAL", "26"),
    /**
     * 数电专用发票
     */
    ALL_ELECTRONIC_SPECIAL("ALL_ELECTRONIC_SPECIAL", "27");

    /**
     * key is the Alipay kind matched by getValueByKey; value is the system code it returns.
     */
    private final String key;
    private final String value;

    AlipayInvoiceEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * 支付宝发票种类对应的系统发票类型编码，未知种类返回空串
     */
    public static String getValueByKey(String key) {
        // Scans the four constants in order with equalsIgnoreCase, so "plain" also gives "1", and
        // a null key matches none of them.
        for (AlipayInvoiceEnum kind : values()) {
            if (kind.key.equalsIgnoreCase(key)) {
                return kind.value;
            }
        }
        // An unknown or null kind gives an empty string, never null.
        return "";
    }
}
