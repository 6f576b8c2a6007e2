/*
 * Supplies a before-create step whose process call has no effect, so the invoice-cloud flow can
 * include this step without changing the bill or the context.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.sdk.annotation.SdkDeprecated;

public class BeforeCreateInvoiceDoNothingImpl extends BeforeCreateInvoiceService {

    /**
     * @param invoiceContext
     *              发票云context
     */
    @SdkDeprecated
    public BeforeCreateInvoiceDoNothingImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    public void process() {
        // do nothing here
    }
}
