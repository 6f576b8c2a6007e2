/*
 * A pipeline made of steps: process runs the registered steps in the order they were added.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.component;

import java.util.ArrayList;
import java.util.List;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

public abstract class InvoiceServiceComponent extends AbstractInvoiceService {

    protected final List<IInvoiceService> services = new ArrayList<>();

    public InvoiceServiceComponent(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    public void process() {
        for (IInvoiceService service : services) {
            service.process();
        }
    }
}
