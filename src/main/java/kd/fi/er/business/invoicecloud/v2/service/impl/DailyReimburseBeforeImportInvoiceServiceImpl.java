/*
 * An invoice service whose process step does nothing; the constructor hands only the context to
 * the base class and does not keep the data model.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

/**
 * 日常费报导入发票前处理
 */
@Deprecated
public class DailyReimburseBeforeImportInvoiceServiceImpl extends AbstractInvoiceService {

    public DailyReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext, IDataModel model) {
        super(invoiceContext);
    }

    @Override
    public void process() {
    }
}
