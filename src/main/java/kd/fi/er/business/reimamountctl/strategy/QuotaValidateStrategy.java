/*
 * Expense-entry quota strategy: it adds currency and amount selection, control target lookup, a
 * grouping key and the above-quota flag to the shared contract, with employee and department
 * implementations.
 */
package kd.fi.er.business.reimamountctl.strategy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public interface QuotaValidateStrategy extends BaseQuotaValidateStrategy {

    Long getCurrencyId(DynamicObject expenseEntry, Long baseCurrencyId, Long oriCurrencyId);

    BigDecimal getReimAmount(DynamicObject expenseEntry);

    Long getCtrlTargetId(DynamicObject dataEntity, String billEntityType, DynamicObject expenseEntry);

    String getGroupByKey(String billEntityType, DynamicObject expenseEntry);

    void setAboveQuotaFlag(DynamicObject dataEntity, String flag);
}
