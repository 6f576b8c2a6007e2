/*
 * Older request for importing invoices from the invoice package: the invoice organisation.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

public class ImportInvoiceFromInvoicePackageParam {
    private Long orgInvoiceId;

    public Long getOrgInvoiceId() {
        return orgInvoiceId;
    }

    public void setOrgInvoiceId(Long orgInvoiceId) {
        this.orgInvoiceId = orgInvoiceId;
    }
}
