/*
 * Runs after invoice rows were created on a bill (older form of IAfterCreateInvoiceInfoService).
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 创建发票分录后的触发服务（旧版，见 IAfterCreateInvoiceInfoService）
 */
@Deprecated
public interface IAfterCreateInvoiceEntryService {

    /** Runs after the invoice head row of the entry was created. */
    void afterInvoiceHeadEntry(IDataModel dataModel, InvoiceEntryBO invoiceEntryBO);

    /** Runs after an invoice line row was created. */
    void afterInvoiceItemEntry(IDataModel dataModel, InvoiceItemEntryBO invoiceItemEntryBO);
}
