/*
 * Fills the expense item and currency parts of a quota check, and picks the department whose
 * quota an expense line draws on.
 *
 * The expense item (er_expenseitemedit) gives the control mode (isreimburseamountctl: "0" none,
 * "1" person, "2" department), the control method (reimburseamountctlmethod) and whether a
 * person's current month is released by ratio (isbyfreedratio). The quota department of a line
 * whose item is under department control is its cost department, or the bill's department when
 * the company parameter "quotactldeptsource" is "1" (or when the line has no cost department).
 */
package kd.fi.er.business.reimamountctl.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.ErCommonUtils;

public class QuotaCtrlUtil {

    static final String DEPT_CTRL = "2";

    private QuotaCtrlUtil() {
    }

    public static void genQuotaExpItem(QuotaAmountBO quotaAmountBO, Long expenseItemId) {
        quotaAmountBO.setExpenseItemId(expenseItemId);
        DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache(expenseItemId, "er_expenseitemedit",
                "name,isreimburseamountctl,reimburseamountctlmethod,isbyfreedratio");
        if (item == null) {
            return;
        }
        quotaAmountBO.setExpenseItemName(ErCommonUtils.getDynObjLocalName(item));
        quotaAmountBO.setCtrlMode(item.getString("isreimburseamountctl"));
        quotaAmountBO.setCtrlMethod(item.getString("reimburseamountctlmethod"));
        quotaAmountBO.setIsByFreedRatio(item.getBoolean("isbyfreedratio"));
    }

    /**
     * The quota currency: the original currency when the control currency is "0", else the base
     * currency.
     */
    public static void genQuotaCurrency(QuotaAmountBO quotaAmountBO, String ctrlCurrency, Long oriCurrencyId, Long baseCurrencyId) {
        quotaAmountBO.setCtrlCurrency(ctrlCurrency);
        quotaAmountBO.setCurrencyId("0".equals(ctrlCurrency) ? oriCurrencyId : baseCurrencyId);
    }

    /**
     * With the bill's company and department (org) read from the model.
     */
    public static Long getQuotaCtrlDeptId(DynamicObject expenseItem, DynamicObject costDept, IDataModel model) {
        DynamicObject company = ErCommonUtils.hasProperties(model, "company") ? (DynamicObject) model.getValue("company") : null;
        DynamicObject dept = ErCommonUtils.hasProperties(model, "org") ? (DynamicObject) model.getValue("org") : null;
        return getQuotaCtrlDeptId(expenseItem, company, dept, costDept);
    }

    /**
     * Null when the item is not under department control.
     */
    public static Long getQuotaCtrlDeptId(DynamicObject expenseItem, DynamicObject company, DynamicObject dept, DynamicObject costDept) {
        if (expenseItem == null || !DEPT_CTRL.equals(expenseItem.getString("isreimburseamountctl"))) {
            return null;
        }
        Object source = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "quotactldeptsource");
        if (costDept == null || "1".equals(source == null ? null : source.toString().trim())) {
            return ErCommonUtils.getPk(dept);
        }
        return ErCommonUtils.getPk(costDept);
    }
}
