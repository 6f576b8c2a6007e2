/*
 * Department quota control for trip rows rather than expense entries. Currency code "0" picks
 * orientryappamount and the original currency id; anything else picks entryappamount and the base
 * id, so amount and currency always match. The target is the row's travelquotactldept. The
 * above-quota flag goes to abovequotadept, kept apart from the employee flag. Scope is decided by
 * ReimburseControlUtils.enableQuota against the department bill list.
 */
package kd.fi.er.business.reimamountctl.strategy;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class TripDeptQuotaValidateStrategy implements TripQuotaValidateStrategy {

    /**
     * Control currency code fixed at construction; only "0" selects the original currency.
     */
    private final String ctrlCurrency;

    public TripDeptQuotaValidateStrategy(String ctrlCurrency) {
        this.ctrlCurrency = ctrlCurrency;
    }

    @Override
    public Long getCurrencyId(Long baseCurrencyId, Long oriCurrencyId) {
        // "0": control in the original currency
        if ("0".equals(ctrlCurrency)) {
            return oriCurrencyId;
        }
        return baseCurrencyId;
    }

    @Override
    public BigDecimal getReimAmount(DynamicObject travel) {
        if ("0".equals(ctrlCurrency)) {
            return travel.getBigDecimal("orientryappamount");
        }
        return travel.getBigDecimal("entryappamount");
    }

    @Override
    public Long getCtrlTargetId(DynamicObject travel) {
        // Takes only the travel row, unlike the expense strategy, which also needs the bill and
        // the bill type.
        return ErCommonUtils.getPk(travel.getDynamicObject("travelquotactldept"));
    }

    @Override
    public void setAboveQuotaFlag(DynamicObject dataEntity, String flag) {
        dataEntity.set("abovequotadept", flag);
    }

    @Override
    public void fillQuotaCurrency(QuotaAmountBO quotaAmountBO, Long currencyId) {
        QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, ctrlCurrency, currencyId, currencyId);
    }

    @Override
    public boolean isInCtrlScope(String billEntityType, List<String> ctlBillList) {
        return ReimburseControlUtils.enableQuota(billEntityType, ctlBillList);
    }

    @Override
    public List<String> getCtlBillList(Long companyId) {
        return SystemParamterUtil.getDeptCltBillList(companyId);
    }

    @Override
    public String getCtrlCurrencyParam(Long companyId) {
        return (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
    }
}
