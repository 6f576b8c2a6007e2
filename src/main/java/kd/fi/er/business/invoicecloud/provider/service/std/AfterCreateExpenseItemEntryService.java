/*
 * No-op hook that runs after expense detail rows are created, using the IDataModel-based
 * signatures; none of the three methods changes the data model or the ExpenseEntryBO.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateExpenseItemEntryService;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * @Description 创建明细后置扩展
 */
@Deprecated
public class AfterCreateExpenseItemEntryService implements IAfterCreateExpenseItemEntryService {

	/**
	 * Because the body is empty, the new row keeps exactly the values the creation step wrote at
	 * rowIndex.
	 */
	@Override
	public void afterCreateExpenseItemEntry(IDataModel dataModel, ExpenseEntryBO expenseEntryBO, int rowIndex) {
	}

	@Override
	public void afterCreateExpenseItemEntryForTrip(IDataModel dataModel, DynamicObject tripEntryDO, ExpenseEntryBO expenseEntryBO, int tripRowIndex, int curTripItemRowIndex) {
	}

	@Override
	public void afterCreateExpenseItemEntryForExpensePool(IDataModel dataModel, ExpenseEntryBO expenseEntryBO) {
	}
}
