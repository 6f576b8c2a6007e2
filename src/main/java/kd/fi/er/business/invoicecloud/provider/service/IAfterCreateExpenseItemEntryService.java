/*
 * Declares hooks that run after expense detail entries are created: plain expense rows, trip
 * entries, and entries in the reimbursement bill's expense pool. Each hook has three overloads.
 * One takes an IDataModel alone, one takes an IDataModel with an invoice context proxy, and one
 * takes an AfterDataModelProxy with the context. Every method has an empty default body, so an
 * implementor overrides only the overloads it needs and the rest do nothing. The Javadoc on the
 * older overloads points implementors to the AfterDataModelProxy versions.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * @description 创建费用明细分录的时候
 */
@SdkPublic
public interface IAfterCreateExpenseItemEntryService {
    /**
     * 创建费用分摊单的时候, 创建费用明细分录
     * @param dataModel 表单模型
     * @param expenseEntryBO 发票实体中费用明细的业务类
     * @param rowIndex 当前的明细的下标
     * @deprecated 该方法已过时，建议只使用 {@link #afterCreateExpenseItemEntry(InvoiceContextProxy, AfterDataModelProxy, ExpenseEntryBO, int)}
     */
    @Deprecated
    default void afterCreateExpenseItemEntry(
            IDataModel dataModel,
            ExpenseEntryBO expenseEntryBO,
            int rowIndex
    ) {
    }

    /**
     * 在创建费用分摊单的时候, 创建费用明细分录, 增加上下文的版本
     * @param invoiceContext 发票上下文
     * @param dataModel 表单模型
     * @param expenseEntryBO 发票实体中费用明细的业务类
     * @param rowIndex 当前的明细的下标
     * @deprecated 该方法已过时，建议只使用 {@link #afterCreateExpenseItemEntry(InvoiceContextProxy, AfterDataModelProxy, ExpenseEntryBO, int)}
     */
    @Deprecated
    default void afterCreateExpenseItemEntry(
            InvoiceContextProxy invoiceContext,
            IDataModel dataModel,
            ExpenseEntryBO expenseEntryBO,
            int rowIndex
    ) {
    }

    /**
     * Differs from the deprecated overloads above only in taking AfterDataModelProxy in place of
     * IDataModel. rowIndex keeps the meaning documented there, and the empty body makes this a
     * no-op until overridden.
     */
    @SdkDeprecated
    default void afterCreateExpenseItemEntry(
            InvoiceContextProxy invoiceContext,
            AfterDataModelProxy dataModel,
            ExpenseEntryBO expenseEntryBO,
            int rowIndex
    ) {
    }
    /**
     * 创建借款单的时候, 创建行程分录
     * @param dataModel 表单模型
     * @param tripEntryDO 当前行程分录的实体数据对象
     * @param expenseEntryBO 发票实体中费用明细的业务类
     * @param tripRowIndex 当前的行程的下标
     * @param tripIndex 当前创建的行程的下标
     * @deprecated 该方法已过时，建议只使用 {@link #afterCreateExpenseItemEntryForTrip(InvoiceContextProxy, AfterDataModelProxy, DynamicObject, ExpenseEntryBO, int, int)}
     */
    @Deprecated
    default void afterCreateExpenseItemEntryForTrip(
            IDataModel dataModel,
            DynamicObject tripEntryDO,
            ExpenseEntryBO expenseEntryBO,
            int tripRowIndex,
            int tripIndex
    ) {
    }
    /**
     * 创建借款单的时候, 创建行程分录
     * @param invoiceContext 发票上下文
     * @param dataModel 表单模型
     * @param tripEntryDO 当前行程分录的实体数据对象
     * @param expenseEntryBO 发票实体中费用明细的业务类
     * @param tripRowIndex 当前的行程的下标
     * @param tripIndex 当前创建的行程的下标
     * @deprecated 该方法已过时，建议只使用 {@link #afterCreateExpenseItemEntryForTrip(InvoiceContextProxy, AfterDataModelProxy, DynamicObject, ExpenseEntryBO, int, int)}
     */
    @Deprecated
    default void afterCreateExpenseItemEntryForTrip(
            InvoiceContextProxy invoiceContext,
            IDataModel dataModel,
            DynamicObject tripEntryDO,
            ExpenseEntryBO expenseEntryBO,
            int tripRowIndex,
            int tripIndex
    ) {
    }

    /**
     * Trip variant that takes AfterDataModelProxy. tripRowIndex and tripIndex keep the meanings
     * given on the deprecated trip overloads, and the empty default body means a trip hook that is
     * not overridden has no effect.
     */
    default void afterCreateExpenseItemEntryForTrip(
            InvoiceContextProxy invoiceContext,
            AfterDataModelProxy dataModel,
            DynamicObject tripEntryDO,
            ExpenseEntryBO expenseEntryBO,
            int tripRowIndex,
            int tripIndex
    ) {
    }

    /**
     * 在创建报销单上的费用明细分录的时候,
     * @param dataModel 表单模型
     * @param expenseEntryBO 发票实体中费用明细的业务类
     * @deprecated 该方法已过时，建议只使用 {@link #afterCreateExpenseItemEntryForExpensePool(InvoiceContextProxy, AfterDataModelProxy, ExpenseEntryBO)}
     */
    @Deprecated
    default void afterCreateExpenseItemEntryForExpensePool(
            IDataModel dataModel,
            ExpenseEntryBO expenseEntryBO
    ) {
    }
    /**
     * 在创建报销单上的费用明细分录的时候,
     * @param invoiceContext 发票上下文
     * @param dataModel 表单模型
     * @param expenseEntryBO 发票实体中费用明细的业务类
     * @deprecated 该方法已过时，建议只使用 {@link #afterCreateExpenseItemEntryForExpensePool(InvoiceContextProxy, AfterDataModelProxy, ExpenseEntryBO)}
     */
    @Deprecated
    default void afterCreateExpenseItemEntryForExpensePool(
            InvoiceContextProxy invoiceContext,
            IDataModel dataModel,
            ExpenseEntryBO expenseEntryBO
    ) {
    }

    /**
     * Expense-pool variant that takes AfterDataModelProxy. Unlike the expense-entry and trip hooks
     * it receives no row index, and its default body does nothing.
     */
    default void afterCreateExpenseItemEntryForExpensePool(
            InvoiceContextProxy invoiceContext,
            AfterDataModelProxy dataModel,
            ExpenseEntryBO expenseEntryBO
    ) {
    }


}
