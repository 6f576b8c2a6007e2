/*
 * Handles the DELETE_ALL strategy by deleting from the task's table with only the constant filter
 * 1 = 1, ignoring the task's condition. A failed delete marks the transaction for rollback and is
 * rethrown, so the service marks the task FAILED.
 */
package kd.fi.er.business.trip.task.tripboards.cleartask.strategy;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.er.business.trip.task.tripboards.cleartask.model.ClearTask;
import kd.fi.er.business.trip.task.tripboards.cleartask.service.ClearStrategy;

public class TruncateClearStrategy implements ClearStrategy {
    @Override
    public boolean supports(String strategy) {
        return "DELETE_ALL".equalsIgnoreCase(strategy);
    }

    @Override
    public void clear(ClearTask task) {
        try (TXHandle txHandle = TX.required()) {
            try {
                DeleteServiceHelper.delete(task.getTableName(), new QFilter[]{new QFilter("1", "=", 1)});
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }
}
