/*
 * Hook that runs after an expense detail row is created: it checks the invoice lines behind the
 * new row and writes back to that row through AfterDataModelProxy. An ordinary detail row gets its
 * "istrans" flag ticked when any linked line has a vehicle invoice type. The trip and expense-pool
 * variants call the interface defaults, so they behave as if they were not overridden.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * @Description 创建明细后置扩展
 */
public class AfterCreateExpenseItemEntryServiceImpl implements IAfterCreateExpenseItemEntryService {

	@Override
	public void afterCreateExpenseItemEntry(InvoiceContextProxy invoiceContext, AfterDataModelProxy dataModel, ExpenseEntryBO expenseEntryBO, int rowIndex) {
		// 示例：发票明细为车票时，费用明细的行被打钩。
		List<InvoiceItemEntryBO> invoiceItemEntryBOS = expenseEntryBO.getInvoiceItemEntryVOs();
		// The vehicle type set is loaded once per call and reused for every invoice line tested
		// below.
		Set<String> vehicleInvoiceTypes = InvoiceTypeUtils.loadVehicleInvoiceTypes();
		// anyMatch stops at the first vehicle line and gives false for an empty list, so a row
		// with no invoice lines stays unticked; each line must carry an InvoiceEntryBO.
		boolean hasVehicle = invoiceItemEntryBOS.stream().anyMatch(x -> vehicleInvoiceTypes.contains(x.getInvoiceEntryBO().getInvoiceType()));
		if(hasVehicle){
			// The flag is only ever set here, never cleared, so a row that is already true stays
			// true.
			dataModel.setValue("istrans", true, rowIndex);
		}
	}

	@Override
	public void afterCreateExpenseItemEntryForTrip(InvoiceContextProxy invoiceContext,AfterDataModelProxy dataModel,
                                                   DynamicObject tripEntryDO, ExpenseEntryBO expenseEntryBO,
                                                   int tripRowIndex, int tripIndex) {
		IAfterCreateExpenseItemEntryService.super.afterCreateExpenseItemEntryForTrip(invoiceContext,dataModel, tripEntryDO, expenseEntryBO,
				tripRowIndex, tripIndex);
	}

	@Override
	public void afterCreateExpenseItemEntryForExpensePool(InvoiceContextProxy invoiceContext,AfterDataModelProxy dataModel, ExpenseEntryBO expenseEntryBO) {
		IAfterCreateExpenseItemEntryService.super.afterCreateExpenseItemEntryForExpensePool(invoiceContext,dataModel, expenseEntryBO);
	}
}
