/*
 * Provides an invoice service shape whose methods do nothing: process is empty and
 * setMapExpenseItem discards its argument.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

@Deprecated
public class CreateInvoiceEntryServiceImpl extends AbstractInvoiceService {
    /**
     * dataModel is accepted but neither stored nor passed on.
     */
    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
    }

    @Override
    public void process() {
    }

    /**
     * Always returns false, whatever setMapExpenseItem was called with.
     */
    public boolean isMapExpenseItem() {
        return false;
    }

    public void setMapExpenseItem(boolean isMapExpenseItem) {
    }
}
