/*
 * Lists the channels an invoice can be entered through, each bound to a fixed string code that
 * stored data carries, and lets callers test a code string against a channel.
 */
package kd.fi.er.business.invoicecloud.v2;

import kd.sdk.annotation.SdkDeprecated;

public enum  InvoiceFrom {
    /**
     * 手工录入
     */
    ManualAdd("0"),
    /**
     * 发票云信息添加
     */
    InvoiceCloud("1"),
    /**
     * 识别结果录入
     */
    ORC("2"),
    /**
     * 差旅事务发票录入
     */
    TripBusiness("3"),
    /**
     * 采购受理发票录入
     */
    PurReceipt("5"),
    /**
     * Excel导入
     */
    ExcelImport("6"),
    /**
     * 支付宝导入
     */
    AliPay("7"),
    /**
     * 邮箱导入
     */
    Email("8"),
    /**
     * Lingee发票导入
     */
    Lingee("9");

    private String value;

    InvoiceFrom(String value){
        this.value = value;
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }

    /**
     * Compares exactly and case-sensitively against this constant's code; a null argument yields
     * false rather than an exception.
     */
    public boolean equalsFrom(String invoiceFromStr) {
        return value.equals(invoiceFromStr);
    }
}
