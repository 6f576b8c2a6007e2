/*
 * Hook that runs before invoice entries are created and turns off offsetting when goods names
 * contain both "fruit" and "traffic". At the head level it checks every line of the invoice; at
 * the item level it checks one line.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import java.util.List;

import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateInvoiceInfoService;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * @Description 发票单据关联发票下载前置扩展
 */
public class BeforeCreateInvoiceEntryServiceImpl implements IBeforeCreateInvoiceInfoService {

	@Override
	public void beforeCreateInvoiceEntry(InvoiceContextProxy context, DataModelProxy dataModel, InvoiceEntryBO invoiceEntryBO, int rowIndex) {
		List<InvoiceItemEntryBO> invoiceItemEntryBOS = invoiceEntryBO.getInvoiceItemEntryBOs();
		// allMatch gives true for an empty item list, so an invoice with no lines also gets
		// setIsOffset(false); every goods name must be non-null.
		boolean allMatch = invoiceItemEntryBOS.stream().allMatch(x -> x.getGoodsName().contains("fruit") && x.getGoodsName().contains("traffic"));
		if(allMatch){
			invoiceEntryBO.setIsOffset(false);
		}
	}

	@Override
	public void beforeCreateInvoiceItemEntry(InvoiceContextProxy context, DataModelProxy dataModel, InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
		// Both substrings must appear in the same name; a name that has only one leaves the line's
		// offset flag unchanged.
		if(invoiceItemEntryBO.getGoodsName().contains("fruit") && invoiceItemEntryBO.getGoodsName().contains("traffic")){
			invoiceItemEntryBO.setInvoiceItemOffset(false);
		}
	}
}
