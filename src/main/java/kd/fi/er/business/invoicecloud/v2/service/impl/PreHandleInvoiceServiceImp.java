/*
 * An invoice pre-processing service whose process step does nothing; it only hands the context to
 * the base class.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

/**
 * 发票前预处理
 */
@Deprecated
public class PreHandleInvoiceServiceImp extends AbstractInvoiceService {

    public PreHandleInvoiceServiceImp(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    public void process() {
    }
}
