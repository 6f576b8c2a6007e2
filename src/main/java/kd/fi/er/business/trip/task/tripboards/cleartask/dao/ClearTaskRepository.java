/*
 * Reads and writes rows of er_table_clear_task for the clearing service. loadPendingTasks turns
 * PENDING rows and retryable FAILED rows into ClearTask objects. updateTasks writes back only each
 * task's status and execute time. Both go through BusinessDataServiceHelper, so a task's id must
 * match an existing row before it is saved.
 */
package kd.fi.er.business.trip.task.tripboards.cleartask.dao;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.task.tripboards.cleartask.model.ClearTask;

public class ClearTaskRepository {

    public List<ClearTask> loadPendingTasks() {
        String fields = "tablename,strategy,condition,status,retry,id,executetime";
        // The query returns every FAILED row, and the stream below drops those whose retry flag is
        // false, so a failed task runs again only when retry is set.
        QFilter filter = new QFilter("status", "in", Arrays.asList("PENDING", "FAILED"));
        DynamicObject[] data = BusinessDataServiceHelper.load("er_table_clear_task", fields, new QFilter[]{filter});
        // A PENDING row always passes this test, whatever its retry flag; the status check ignores
        // case.
        return Arrays.stream(data)
                .filter(obj -> obj.getBoolean("retry") || !"FAILED".equalsIgnoreCase(obj.getString("status")))
                .map(this::toTask)
                .collect(Collectors.toList());
    }

    private ClearTask toTask(DynamicObject obj) {
        ClearTask task = new ClearTask();
        task.setId(obj.getLong("id"));
        task.setTableName(obj.getString("tablename"));
        task.setStrategy(obj.getString("strategy"));
        task.setCondition(obj.getString("condition"));
        task.setStatus(obj.getString("status"));
        task.setRetry(obj.getBoolean("retry"));
        task.setExecuteTime(obj.getDate("executetime"));
        return task;
    }

    /**
     * All rows are saved in one call inside one required transaction, and an exception during the
     * save marks that transaction for rollback.
     */
    public void updateTasks(List<ClearTask> tasks) {
        List<DynamicObject> toSave = tasks.stream()
                .map(this::toDynamicObject)
                .collect(Collectors.toList());
        // 创建一个TXHandle的引用，用于事务处理
        // 使用try-with-resources语句来确保事务在操作完成后自动关闭
        try (TXHandle tx = TX.required()) {
            try {
                // 尝试保存所有对象到数据库
                SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // 在发生异常时，标记事务为回滚状态
                tx.markRollback();
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new RuntimeException(e);
            }
        }
    }

    private DynamicObject toDynamicObject(ClearTask task) {
        // Reloads the stored row by id so that fields other than status and executetime keep their
        // stored values; this makes one load per task.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(task.getId(), "er_table_clear_task");
        obj.set("id", task.getId());
        obj.set("status", task.getStatus());
        obj.set("executetime", task.getExecuteTime());
        return obj;
    }
}
