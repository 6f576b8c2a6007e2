/*
 * The invoice-cloud call an asynchronous log row records (er_invoiceasynclog.invoicecloudoper), so
 * that a retry resends the row's request to the same API.
 */
package kd.fi.er.business.invoicecloud.asynclog;

public enum InvoiceCloudOperEnum {

    /** Update of the invoices' status for a bill. */
    update("1"),
    /** Delete of the invoices bound to a bill. */
    delete("2");

    private final String value;

    InvoiceCloudOperEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The operation stored under the value, or null for an unknown value. */
    public static InvoiceCloudOperEnum of(String value) {
        for (InvoiceCloudOperEnum oper : values()) {
            if (oper.value.equals(value)) {
                return oper;
            }
        }
        return null;
    }
}
