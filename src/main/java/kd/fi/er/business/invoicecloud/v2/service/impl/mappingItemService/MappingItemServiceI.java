/*
 * Base of the steps that map the imported invoice items to expense or trip items.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

public abstract class MappingItemServiceI extends AbstractInvoiceService {

    public MappingItemServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }
}
