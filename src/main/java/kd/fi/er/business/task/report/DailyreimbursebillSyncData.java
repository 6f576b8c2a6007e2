/*
 * Expense detail data of daily reimbursement bills, from their expense rows.
 */
package kd.fi.er.business.task.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 日常报销单费用明细同步：明细来自费用分录 expenseentryentity
 */
public class DailyreimbursebillSyncData extends AbstrackSyncData {

    /**
     * The entity key is used both to query bills and as the billtype stored on every data row.
     */
    @Override
    protected String getBillType() {
        return "er_dailyreimbursebill";
    }

    @Override
    protected List<DynamicObject> getExpenseEntries(DynamicObject bill) {
        // A bill without the expense collection yields an empty list, so it gets no rows.
        // Otherwise the rows are copied into a new list.
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("expenseentryentity");
        return entries == null ? new ArrayList<>(0) : new ArrayList<>(entries);
    }
}
