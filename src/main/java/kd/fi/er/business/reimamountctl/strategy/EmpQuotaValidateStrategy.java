/*
 * Applies quota control per employee to expense entries. Currency choice follows the department
 * strategy: code "0" reads the original-currency amount and id, and any other code reads the
 * converted amount and the base id. Who is controlled depends on the bill. Public reimburse bills
 * use the entry's pubreimburser when the entry type has that field, and otherwise the bill's
 * applier. All other bills use the entry's reimburser. getGroupByKey returns the name of the same
 * field, so grouping lines up with the target id.
 */
package kd.fi.er.business.reimamountctl.strategy;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class EmpQuotaValidateStrategy implements QuotaValidateStrategy {

    /**
     * Control currency code; "0" means original currency, and anything else, null included, means
     * base currency.
     */
    private final String ctrlCurrency;

    public EmpQuotaValidateStrategy(String ctrlCurrency) {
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
        if (ErEntityTypeUtils.isPublicReimburseBill(billEntityType)) {
            // Entry types of public bills may lack pubreimburser; then the applier on the bill
            // header in dataEntity is the target, so every line of that bill shares one target.
            if (expenseEntry.containsProperty("pubreimburser")) {
                return ErCommonUtils.getPk(expenseEntry.getDynamicObject("pubreimburser"));
            } else {
                return ErCommonUtils.getPk(dataEntity.getDynamicObject("applier"));
            }
        } else {
            return ErCommonUtils.getPk(expenseEntry.getDynamicObject("reimburser"));
        }
    }

    @Override
    public String getGroupByKey(String billEntityType, DynamicObject expenseEntry) {

        if (ErEntityTypeUtils.isPublicReimburseBill(billEntityType)) {
            DynamicObjectType dynamicObjectType = expenseEntry.getDynamicObjectType();
            // Checks the same property as getCtrlTargetId, but through the entry's type metadata,
            // so the key and the target stay on the same field.
            if (dynamicObjectType.getProperty("pubreimburser") != null) {
                return "pubreimburser";
            } else {
                return "applier";
            }
        } else {
            return "reimburser";
        }
    }

    @Override
    public void fillQuotaCurrency(QuotaAmountBO quotaAmountBO, Long currencyId) {
        QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, ctrlCurrency, currencyId, currencyId);
    }

    @Override
    public boolean isInCtrlScope(String billEntityType, List<String> ctlBillList) {
        // Same code pairing as the department strategy, but the list comes from the employee bill
        // parameter.
        return (ctlBillList.contains("1") && ErEntityTypeUtils.isDailyReimburseBill(billEntityType))
                || (ctlBillList.contains("3") && ErEntityTypeUtils.isPublicReimburseBill(billEntityType));
    }

    @Override
    public void setAboveQuotaFlag(DynamicObject dataEntity, String flag) {
        dataEntity.set("abovequota", flag);
    }

    @Override
    public List<String> getCtlBillList(Long companyId) {
        return SystemParamterUtil.getEmpCltBillList(companyId);
    }

    @Override
    public String getCtrlCurrencyParam(Long companyId) {
        // Reads the employee currency parameter, which is separate from the department one, and
        // casts it to String.
        return (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
    }
}
