/*
 * Where an expense detail row came from, stored as a code in the row's itemfrom field: typed in by
 * hand, created from invoice-cloud invoices, created from trip orders, or imported from entries.
 * The codes follow the invoice channels of v2.InvoiceFrom where both name the same source.
 */
package kd.fi.er.business.invoicecloud;

public enum ItemFrom {
    /**
     * 手工录入
     */
    Manual("0"),
    /**
     * 发票云生成
     */
    InvoiceCloud("1"),
    /**
     * 差旅事务（订单）生成
     */
    TripBusiness("3"),
    /**
     * 分录引入
     */
    EntryImport("4");

    private final String value;

    ItemFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact comparison with this source's code; null gives false.
     */
    public boolean equalsFrom(String itemFrom) {
        return value.equals(itemFrom);
    }
}
