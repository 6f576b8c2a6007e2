/*
 * Keeps the constructor and method signatures of an invoice service, but every body is empty, so
 * process, copyVeryfyResult and setInvoiceCurrencyId change nothing.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

@Deprecated
public class CopyInvoiceVOToInvoiceEntrBOServiceImpl extends AbstractInvoiceService {
    /**
     * entityName is accepted but neither stored nor passed on.
     */
    public CopyInvoiceVOToInvoiceEntrBOServiceImpl(InvoiceContext invoiceContext, String entityName) {
        super(invoiceContext);
    }

    @Override
    public void process() {
    }

    protected void copyVeryfyResult(InvoiceEntryBO invoiceEntryBO, InvoiceVO invoiceVO) {}

    public void setInvoiceCurrencyId(long invoiceCurrencyId) {

    }

}
