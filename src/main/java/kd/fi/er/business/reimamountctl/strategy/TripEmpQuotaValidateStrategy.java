/*
 * Employee quota control for trip rows. Amount and currency follow the same "0" rule as the
 * department trip strategy. The flag is written to abovequotaemp, so employee and department
 * results coexist on the bill. The controlled employee comes from the row's trip2travelers
 * collection.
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

public class TripEmpQuotaValidateStrategy implements TripQuotaValidateStrategy {

    private final String ctrlCurrency;

    public TripEmpQuotaValidateStrategy(String ctrlCurrency) {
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
        // the first traveler of the trip is the control target
        if (travel.getDynamicObjectCollection("trip2travelers").size() > 0) {
            // Only index 0 is read, so a trip with several travelers is checked against the first
            // one alone; the id is read through the fbasedataid.id path and cast to Long.
            return (Long) travel.getDynamicObjectCollection("trip2travelers").get(0).get("fbasedataid.id");
        }
        // An empty travelers collection yields a null target, which the caller has to handle.
        return null;
    }

    @Override
    public void setAboveQuotaFlag(DynamicObject dataEntity, String flag) {
        dataEntity.set("abovequotaemp", flag);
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
        return SystemParamterUtil.getEmpCltBillList(companyId);
    }

    @Override
    public String getCtrlCurrencyParam(Long companyId) {
        return (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
    }
}
