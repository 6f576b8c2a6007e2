/*
 * Provides an invoice service shape whose process and setCurSelectedItem bodies are empty, so
 * running it leaves the context and form unchanged.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

@Deprecated
public class CreateExpenseItemEntryServiceImpl extends AbstractInvoiceService {
    /**
     * dataModel is accepted but neither stored nor passed on.
     */
    public CreateExpenseItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
    }

    @Override
    public void process() {
    }

    public void setCurSelectedItem(DynamicObject curSelectedItem) {}

}
