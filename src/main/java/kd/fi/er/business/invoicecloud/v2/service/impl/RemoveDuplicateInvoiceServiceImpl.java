/*
 * A service that does nothing: the constructor passes only the context to the superclass, the
 * serial numbers it receives are not stored, and process has an empty body.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.util.Set;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

@Deprecated
public class RemoveDuplicateInvoiceServiceImpl extends AbstractInvoiceService {

    public RemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext, Set<String> serialNos

    ) {
        super(invoiceContext);
    }

    @Override
    public void process() {
    }

}
