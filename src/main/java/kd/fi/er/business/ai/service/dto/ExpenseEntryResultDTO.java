/*
 * Returns a detail query result as two lists: typed invoice detail lines, and expense rows as
 * string-keyed maps of untyped values.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 明细查询结果
 */
public class ExpenseEntryResultDTO implements Serializable {

    /** 发票明细 */
    private List<ExpenseEntryExplainModel> expenseEntryExplain;

    /** 费用行 */
    private List<Map<String, Object>> expenseItem;

    public List<ExpenseEntryExplainModel> getExpenseEntryExplain() {
        return expenseEntryExplain;
    }

    public void setExpenseEntryExplain(List<ExpenseEntryExplainModel> expenseEntryExplain) {
        this.expenseEntryExplain = expenseEntryExplain;
    }

    /**
     * The map values are untyped Objects, so readers must cast and check each entry themselves.
     */
    public List<Map<String, Object>> getExpenseItem() {
        return expenseItem;
    }

    public void setExpenseItem(List<Map<String, Object>> expenseItem) {
        this.expenseItem = expenseItem;
    }
}
