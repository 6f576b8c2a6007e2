package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 创建单据中的费用明细的时候触发的监听器
 */
@SdkPublic
@SdkDeprecated
public interface IBeforeCreateExpenseItemEntryService {
    /**
     * 创建费用分摊单的时候, 创建费用明细分录
     * @param context 发票上下文
     * @param dataModel 表单模型
     * @param expenseEntryBO 发票实体中费用明细的业务类
     * @param rowIndex 当前的明细的下标
     */
    default void beforeCreateExpenseItemEntry(
            InvoiceContextProxy context,
            DataModelProxy dataModel,
            ExpenseEntryBO expenseEntryBO,
            int rowIndex
    ) {
    }
    /**
     * 创建借款单的时候, 创建行程分录
     * @param context 发票上下文
     * @param dataModel 表单模型
     * @param tripEntryDO 当前行程分录的实体数据对象
     * @param expenseEntryBO 发票实体中费用明细的业务类
     * @param tripRowIndex 当前的行程的下标
     * @param parentIndex 当前创建的行程的下标
     */
    default void beforeCreateExpenseItemEntryForTrip(
            InvoiceContextProxy context,
            DataModelProxy dataModel,
            DynamicObject tripEntryDO,
            ExpenseEntryBO expenseEntryBO,
            int tripRowIndex,
            int parentIndex
    ) {
    }

    /**
     * 在创建报销单上的费用明细分录的时候,
     * @param context 发票上下文
     * @param dataModel 表单模型
     * @param expenseEntryBO 发票实体中费用明细的业务类
     */
    default void beforeCreateExpenseItemEntryForExpensePool(
            InvoiceContextProxy context,
            DataModelProxy dataModel,
            ExpenseEntryBO expenseEntryBO
    ) {
    }
}
