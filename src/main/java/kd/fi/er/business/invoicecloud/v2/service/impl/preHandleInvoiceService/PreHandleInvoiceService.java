/*
 * Base of the steps that complete and correct the picked invoices before they are copied.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

public abstract class PreHandleInvoiceService extends AbstractInvoiceService {

    public PreHandleInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }
}
