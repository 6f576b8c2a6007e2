/*
 * Expense item (er_expenseitemedit) queries.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * Expense item (er_expenseitemedit) queries.
 */
public class ExpenseItemServiceHelper {

    private ExpenseItemServiceHelper() {
    }

    /**
     * The expense items a bill of the entity may use: those whose related bill types (relbill, a
     * multi-choice of 1 daily, 2 trip, 3 public reimbursement) name its kind, or that name none.
     */
    public static QFilter getRelBillFilter(String entityId) {
        QFilter unrestricted = new QFilter("relbill", "is null", null).or(new QFilter("relbill", "=", ""));
        String relType = getRelType(entityId);
        if (relType == null) {
            return unrestricted;
        }
        return new QFilter("relbill", "like", "%" + relType + "%").or(unrestricted);
    }

    private static String getRelType(String entityId) {
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return "1";
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return "2";
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return "3";
        }
        return null;
    }
}
