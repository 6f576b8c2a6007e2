/*
 * Store reads shared by the steps of one invoice import run, so that each is read once per run.
 * It holds the invoice type groups.
 */
package kd.fi.er.business.invoicecloud.v2;

public class DBCache {

    private InvoiceTypeGroup invoiceTypeGroup;

    public InvoiceTypeGroup getInvoiceTypeGroup() {
        if (invoiceTypeGroup == null) {
            invoiceTypeGroup = new InvoiceTypeGroup();
        }
        return invoiceTypeGroup;
    }
}
