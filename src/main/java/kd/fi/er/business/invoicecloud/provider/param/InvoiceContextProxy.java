/*
 * What the invoice import extension points may see of a run's InvoiceContext: the item mapping
 * results. The context itself stays hidden from them.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.mapping.MappingResultContainer;

public class InvoiceContextProxy {

    private final InvoiceContext invoiceContext;

    public InvoiceContextProxy(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }

    public MappingResultContainer getMappingResultContainer() {
        return invoiceContext.getMappingResultContainer();
    }
}
