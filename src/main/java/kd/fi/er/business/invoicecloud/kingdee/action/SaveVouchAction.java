/*
 * Tells the invoice cloud the voucher that now holds the bills' invoices (body: SaveVoucherRequestParam).
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

public class SaveVouchAction extends InvoiceCloudAction {

    static final String PATH = "/api/voucher/save";

    public SaveVouchAction(Long orgId, String body) {
        super(orgId, body);
    }

    @Override
    protected String path() {
        return PATH;
    }
}
