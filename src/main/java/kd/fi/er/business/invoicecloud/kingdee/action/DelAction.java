/*
 * Deletes the invoices bound to a bill in the invoice cloud (body: DeleteInvoiceStdReqParam).
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

public class DelAction extends InvoiceCloudAction {

    static final String PATH = "/api/invoice/delete";

    public DelAction(Long orgId, String body) {
        super(orgId, body);
    }

    @Override
    protected String path() {
        return PATH;
    }
}
