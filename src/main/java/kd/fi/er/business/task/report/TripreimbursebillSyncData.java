/*
 * Expense detail data of trip reimbursement bills, from the expense rows of their trips.
 */
package kd.fi.er.business.task.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 差旅报销单费用明细同步：明细来自各行程（tripentry）下的费用明细分录 entryentity
 */
public class TripreimbursebillSyncData extends AbstrackSyncData {

    @Override
    protected String getBillType() {
        return "er_tripreimbursebill";
    }

    @Override
    protected List<DynamicObject> getExpenseEntries(DynamicObject bill) {
        // The nested rows are flattened into one list, trip by trip, keeping each trip's rows in
        // order. The base class then builds one data row per expense row regardless of its trip.
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
        if (trips != null) {
            for (DynamicObject trip : trips) {
                // A trip whose expense collection is null adds nothing, and the remaining trips
                // are still read. A bill without trips yields an empty list.
                DynamicObjectCollection entries = trip.getDynamicObjectCollection("entryentity");
                if (entries != null) {
                    rows.addAll(entries);
                }
            }
        }
        return rows;
    }
}
