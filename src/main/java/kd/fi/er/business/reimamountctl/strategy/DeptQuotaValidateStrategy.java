/*
 * Applies quota control per department to expense entries of a reimbursement bill. The control
 * currency code given at construction decides both the currency id and which approved amount is
 * read, so the two always agree. With "0" they are the original-currency amount and id; with any
 * other code they are the converted amount and the base id. The control target and the grouping
 * key both come from the entry's reimctldept field. Bills are in scope according to the department
 * bill list from system parameters.
 */
package kd.fi.er.business.reimamountctl.strategy;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class DeptQuotaValidateStrategy implements QuotaValidateStrategy {

    /**
     * Currency code read by getCurrencyId, getReimAmount and fillQuotaCurrency; any value other
     * than "0", null included, selects the base currency.
     */
    private final String ctrlCurrency;

    public DeptQuotaValidateStrategy(String ctrlCurrency) {
        this.ctrlCurrency = ctrlCurrency;
    }

    @Override
    public Long getCurrencyId(DynamicObject expenseEntry, Long baseCurrencyId, Long oriCurrencyId) {
        // "0": control in the original currency
        if ("0".equals(ctrlCurrency)) {
            return oriCurrencyId;
        }
        return baseCurrencyId;
    }

    @Override
    public BigDecimal getReimAmount(DynamicObject expenseEntry) {
        if ("0".equals(ctrlCurrency)) {
            return expenseEntry.getBigDecimal("expeapproveamount");
        }
        return expenseEntry.getBigDecimal("expeapprovecurramount");
    }

    @Override
    public Long getCtrlTargetId(DynamicObject dataEntity, String billEntityType, DynamicObject expenseEntry) {
        return ErCommonUtils.getPk(expenseEntry.getDynamicObject("reimctldept"));
    }

    @Override
    public String getGroupByKey(String billEntityType, DynamicObject expenseEntry) {
        return "reimctldept";
    }

    @Override
    public void fillQuotaCurrency(QuotaAmountBO quotaAmountBO, Long currencyId) {
        // The same id is passed twice, so the quota's two currency arguments are always equal
        // here.
        QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, ctrlCurrency, currencyId, currencyId);
    }

    @Override
    public boolean isInCtrlScope(String billEntityType, List<String> ctlBillList) {
        // Each list code enables only its paired bill kind: with the list ["3"] only public
        // reimburse bills pass, and daily ones are out of scope.
        return (ctlBillList.contains("1") && ErEntityTypeUtils.isDailyReimburseBill(billEntityType))
                || (ctlBillList.contains("3") && ErEntityTypeUtils.isPublicReimburseBill(billEntityType));
    }

    @Override
    public void setAboveQuotaFlag(DynamicObject dataEntity, String flag) {
        dataEntity.set("abovequota", flag);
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
