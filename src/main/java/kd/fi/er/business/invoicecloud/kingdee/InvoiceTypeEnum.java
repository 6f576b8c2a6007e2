/*
 * Invoice type codes of the invoice cloud that the expense code treats specially. Each constant's
 * value is the code carried in InvoiceVO/InvoiceEntryBO.invoiceType and in the number of the
 * er_invoicetype records: key_8 taxi tickets, key_9 and key_29 train tickets, key_10 and key_28
 * air itineraries, key_11 the general type used when a code is unknown, key_19 customs payment
 * certificates, key_20 bus/ship tickets, key_21 types whose tax is not deducted, and NULL ("0")
 * the placeholder for a mix of types.
 */
package kd.fi.er.business.invoicecloud.kingdee;

public enum InvoiceTypeEnum {
    NULL("0"),
    key_8("8"),
    key_9("9"),
    key_10("10"),
    key_11("11"),
    key_19("19"),
    key_20("20"),
    key_21("21"),
    key_28("28"),
    key_29("29");

    private final String value;

    InvoiceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant whose code equals the given one, or null for codes not listed here.
     */
    public static InvoiceTypeEnum getByValue(String value) {
        for (InvoiceTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
