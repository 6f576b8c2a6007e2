/*
 * Base of the steps that tidy the bill before invoices are imported; they work on the page view.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

public abstract class BeforeImportInvoiceService extends AbstractInvoiceService {

    protected IFormView view;

    public BeforeImportInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
        this.view = invoiceContext.getView();
    }
}
