/*
 * No-op hook that runs after invoice header and invoice line entries are built; both methods
 * return at once, leaving the IDataModel and the entry objects as they were created.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceEntryService;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

@Deprecated
public class AfterCreateInvoiceEntryServiceImpl implements IAfterCreateInvoiceEntryService {

	@Override
	public void afterInvoiceHeadEntry(IDataModel dataModel, InvoiceEntryBO invoiceEntryBO) {
	}

	@Override
	public void afterInvoiceItemEntry(IDataModel dataModel, InvoiceItemEntryBO invoiceItemEntryBO) {
	}
}
