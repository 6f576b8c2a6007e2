/*
 * One quota check: whose quota (a person or a department, by the expense item's control mode
 * "1" person / "2" department), of which company, expense item and currency, for which month
 * (happenDate) and period, how the item is controlled (control method, released-ratio switch),
 * which bill kinds count for persons and departments ("1" daily, "2" trip, "3" public
 * reimbursements), and which bills to leave out. QuotaCtrlUtil fills the expense item and currency
 * parts. item holds the quota record once it has been read for the year.
 */
package kd.fi.er.business.reimamountctl.model;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class QuotaAmountBO {

    private Long companyId;
    private Long userOrDeptId;
    private Long expenseItemId;
    private String expenseItemName;
    private String ctrlMode;
    private String ctrlMethod;
    private boolean byFreedRatio;
    private String ctrlCurrency;
    private Long currencyId;
    private YearMonth happenDate;
    private Map<String, LocalDate> happenDatePeriod;
    private List<String> empCtlBill = new ArrayList<>();
    private List<String> deptCtlBill = new ArrayList<>();
    private List<Long> notInIds = new ArrayList<>();
    private DynamicObject item;

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    /**
     * The person (control mode "1") or department (control mode "2") whose quota is checked.
     */
    public Long getUserOrDeptId() {
        return userOrDeptId;
    }

    public void setUserOrDeptId(Long userOrDeptId) {
        this.userOrDeptId = userOrDeptId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public String getExpenseItemName() {
        return expenseItemName;
    }

    public void setExpenseItemName(String expenseItemName) {
        this.expenseItemName = expenseItemName;
    }

    /**
     * "1" person, "2" department ("0" no control).
     */
    public String getCtrlMode() {
        return ctrlMode;
    }

    public void setCtrlMode(String ctrlMode) {
        this.ctrlMode = ctrlMode;
    }

    public String getCtrlMethod() {
        return ctrlMethod;
    }

    public void setCtrlMethod(String ctrlMethod) {
        this.ctrlMethod = ctrlMethod;
    }

    /**
     * Whether a person's quota of the current month is released by a ratio only.
     */
    public boolean getIsByFreedRatio() {
        return byFreedRatio;
    }

    public void setIsByFreedRatio(boolean byFreedRatio) {
        this.byFreedRatio = byFreedRatio;
    }

    /**
     * "0": the quota is kept in the original currency of the lines; otherwise in the base currency.
     */
    public String getCtrlCurrency() {
        return ctrlCurrency;
    }

    public void setCtrlCurrency(String ctrlCurrency) {
        this.ctrlCurrency = ctrlCurrency;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public YearMonth getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(YearMonth happenDate) {
        this.happenDate = happenDate;
    }

    /**
     * "start" and "end" (both included) of the period whose reimbursed amounts count; worked out
     * from the month and control method when not set.
     */
    public Map<String, LocalDate> getHappenDatePeriod() {
        return happenDatePeriod;
    }

    public void setHappenDatePeriod(Map<String, LocalDate> happenDatePeriod) {
        this.happenDatePeriod = happenDatePeriod;
    }

    public List<String> getEmpCtlBill() {
        return empCtlBill;
    }

    public void setEmpCtlBill(List<String> empCtlBill) {
        this.empCtlBill = empCtlBill == null ? new ArrayList<>() : empCtlBill;
    }

    public List<String> getDeptCtlBill() {
        return deptCtlBill;
    }

    public void setDeptCtlBill(List<String> deptCtlBill) {
        this.deptCtlBill = deptCtlBill == null ? new ArrayList<>() : deptCtlBill;
    }

    /**
     * Bills whose amounts do not count as reimbursed (the bill being checked).
     */
    public List<Long> getNotInIds() {
        return notInIds;
    }

    public void setNotInIds(List<Long> notInIds) {
        this.notInIds = notInIds == null ? new ArrayList<>() : notInIds;
    }

    /**
     * The quota record already read for this check, or null.
     */
    public DynamicObject getItem() {
        return item;
    }

    public void setItem(DynamicObject item) {
        this.item = item;
    }
}
