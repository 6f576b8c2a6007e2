/*
 * Runs two mapping steps on one invoice context in a fixed order: first the organisation and
 * invoice based item mapping, then the bill-factor mapping. Both are built from the same data
 * entity, and the second starts only after the first has returned.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

public class CompositeMappingItemService extends MappingItemServiceI {

    private final MappingItemWithOrgInvoiceService invoiceMappingService;
    private final BillFactorMappingService billFactorMappingService;


    public CompositeMappingItemService(InvoiceContext invoiceContext, DynamicObject dataEntity) {
        super(invoiceContext);
        this.invoiceMappingService = new MappingItemWithOrgInvoiceService(invoiceContext, dataEntity);
        this.billFactorMappingService = new BillFactorMappingService(invoiceContext, dataEntity);
    }

    @Override
    public void process() {
        this.invoiceMappingService.process();
        this.billFactorMappingService.process();
    }
}
