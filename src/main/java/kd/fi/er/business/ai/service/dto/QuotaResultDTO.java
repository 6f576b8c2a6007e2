/*
 * Reports one expense item's quota: its id and name, the control mode and method codes, and the
 * quota, reimbursed and available amounts. Two final description strings spell out the code values
 * for mode and method; they are loaded through ResManager when each instance is created. The
 * amounts are set independently, and nothing here computes availableAmount from the other two.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

public class QuotaResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 费用项目ID
     */
    private Long expenseItemId;

    /**
     * 费用项目名称
     */
    private String expenseItemName;

    /**
     * 控制方式：0-无控制 1-个人额度 2-部门额度
     */
    private String ctrlMode;
    /**
     * A final instance field with no setter, resolved once per object at construction and included
     * in the serialized form because it is not transient.
     */
    private final String ctrlModeDesc = ResManager.loadKDString("0-无控制 1-个人额度 2-部门额度", "ER-D-633848", "fi-er-business");

    /**
     * 控制方法：A-累计 B-按月 E-按季 C-按年
     */
    private String ctrlMethod;
    private final String ctrlMethodDesc = ResManager.loadKDString("A-累计 B-按月 E-按季 C-按年", "ER-D-613118", "fi-er-business");

    /**
     * 额度金额
     */
    private BigDecimal quotaAmount;

    /**
     * 已报销金额
     */
    private BigDecimal reimedAmount;

    /**
     * 剩余额度
     */
    private BigDecimal availableAmount;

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
     * Returns the raw code string; getCtrlModeDesc gives the text listing what each code means.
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
     * The BigDecimal amounts stay null until set; none of them defaults to zero.
     */
    public BigDecimal getQuotaAmount() {
        return quotaAmount;
    }

    public void setQuotaAmount(BigDecimal quotaAmount) {
        this.quotaAmount = quotaAmount;
    }

    public BigDecimal getReimedAmount() {
        return reimedAmount;
    }

    public void setReimedAmount(BigDecimal reimedAmount) {
        this.reimedAmount = reimedAmount;
    }

    public BigDecimal getAvailableAmount() {
        return availableAmount;
    }

    public void setAvailableAmount(BigDecimal availableAmount) {
        this.availableAmount = availableAmount;
    }

    public String getCtrlModeDesc() {
        return ctrlModeDesc;
    }

    public String getCtrlMethodDesc() {
        return ctrlMethodDesc;
    }
}
