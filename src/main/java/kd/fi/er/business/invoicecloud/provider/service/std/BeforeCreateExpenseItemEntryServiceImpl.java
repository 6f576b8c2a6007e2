/*
 * Hook that edits the ExpenseEntryBO before its expense detail row is created, so the values set
 * here are what the row is built from. The ordinary variant clears the happen date, the trip
 * variant builds the remark from the row's current comment, and the expense-pool variant changes
 * nothing.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateExpenseItemEntryService;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * @Description 创建明细前置扩展
 */
public class BeforeCreateExpenseItemEntryServiceImpl implements IBeforeCreateExpenseItemEntryService {

	@Override
	public void beforeCreateExpenseItemEntry(InvoiceContextProxy context, DataModelProxy dataModel, ExpenseEntryBO expenseEntryBO, int rowIndex) {
		// 示例：将发生日期置为空
		expenseEntryBO.setHappenDate(null);
	}

	@Override
	public void beforeCreateExpenseItemEntryForTrip(InvoiceContextProxy context, DataModelProxy dataModel, DynamicObject tripEntryDO, ExpenseEntryBO expenseEntryBO, int tripRowIndex, int parentIndex) {
		// 示例：将明细comment字段的旧值写入ExpenseEntryBO的remark
		expenseEntryBO.setRemark(String.format(ResManager.loadKDString("调用前置服务为comment字段赋值，该明细comment旧值为：《%s》", "BeforeCreateExpenseItemEntryServiceImpl_1", "fi-er-business", new Object[0]), dataModel.getValue("comment", tripRowIndex, parentIndex)));
	}

	@Override
	public void beforeCreateExpenseItemEntryForExpensePool(InvoiceContextProxy context, DataModelProxy dataModel, ExpenseEntryBO expenseEntryBO) {
	}

}
