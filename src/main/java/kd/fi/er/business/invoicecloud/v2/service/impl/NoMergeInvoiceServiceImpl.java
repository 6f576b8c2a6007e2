/*
 * An invoice service for the case with no merge dimension; process does nothing, and the entity
 * name given to the constructor is not kept.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

/**
 * 无合并维度
 */
@Deprecated
public class NoMergeInvoiceServiceImpl extends AbstractInvoiceService {

    public NoMergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityName) {
        super(invoiceContext);
    }

    @Override
    public void process() {
    }
}
