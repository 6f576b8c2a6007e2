/*
 * Trip-row quota strategy: the shared contract plus currency, amount, target and flag calls that
 * need only the travel row, not the bill.
 */
package kd.fi.er.business.reimamountctl.strategy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public interface TripQuotaValidateStrategy extends BaseQuotaValidateStrategy {

    Long getCurrencyId(Long baseCurrencyId, Long oriCurrencyId);

    BigDecimal getReimAmount(DynamicObject travel);

    Long getCtrlTargetId(DynamicObject travel);

    void setAboveQuotaFlag(DynamicObject dataEntity, String flag);
}
