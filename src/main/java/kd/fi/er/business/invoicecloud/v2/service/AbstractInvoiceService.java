/*
 * Base of the invoice import steps: each step works on the context that the whole run shares.
 */
package kd.fi.er.business.invoicecloud.v2.service;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

public abstract class AbstractInvoiceService implements IInvoiceService {

    protected InvoiceContext invoiceContext;

    public AbstractInvoiceService(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }

    @Override
    public abstract void process();
}
