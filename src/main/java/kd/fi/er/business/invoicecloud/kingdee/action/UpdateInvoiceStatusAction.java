/*
 * Updates the status of a bill's invoices in the invoice cloud (body: UpdateInvoiceStatusStdReqParam).
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

public class UpdateInvoiceStatusAction extends InvoiceCloudAction {

    static final String PATH = "/api/invoice/status";

    public UpdateInvoiceStatusAction(Long orgId, String body) {
        super(orgId, body);
    }

    @Override
    protected String path() {
        return PATH;
    }
}
