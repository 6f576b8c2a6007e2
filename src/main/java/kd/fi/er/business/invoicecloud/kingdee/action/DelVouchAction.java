/*
 * Tells the invoice cloud that the voucher of the bills is gone (body: DeleteVoucherRequestParam).
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

public class DelVouchAction extends InvoiceCloudAction {

    static final String PATH = "/api/voucher/delete";

    public DelVouchAction(Long orgId, String body) {
        super(orgId, body);
    }

    @Override
    protected String path() {
        return PATH;
    }
}
