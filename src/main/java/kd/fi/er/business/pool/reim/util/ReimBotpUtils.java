/*
 * Expense items a reimbursement bill may take: the enabled expense items that the bill's
 * organisation may use and that are meant for the bill's kind (daily, trip or public).
 */
package kd.fi.er.business.pool.reim.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;

public class ReimBotpUtils {

    private ReimBotpUtils() {
    }

    /**
     * @param entityName the bill's entity
     * @param costDeptId the bill's cost department (0 when none); the items carry no department range here
     * @param orgId      the organisation whose usable items count
     */
    public static Set<Object> getAllowUseItemsId(String entityName, Long costDeptId, Long orgId) {
        QFilter filter = new QFilter("enable", "=", "1").and(ExpenseItemServiceHelper.getRelBillFilter(entityName));
        if (orgId != null && orgId != 0L) {
            filter.and(BaseDataServiceHelper.getBaseDataIdInFilter("er_expenseitemedit", orgId));
        }
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("er_expenseitemedit", "id", filter.toArray())) {
            ids.add(row.get("id"));
        }
        return ids;
    }
}
