/*
 * Runs table clearing tasks. It loads pending tasks and, for each one, picks the first strategy
 * whose supports accepts the task's strategy name and runs it. It then marks the task DONE or
 * FAILED with the current time. The new statuses are collected and written back in a single
 * updateTasks call after all tasks have run.
 */
package kd.fi.er.business.trip.task.tripboards.cleartask.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.task.tripboards.cleartask.dao.ClearTaskRepository;
import kd.fi.er.business.trip.task.tripboards.cleartask.model.ClearTask;
import kd.fi.er.business.trip.task.tripboards.cleartask.strategy.CustomClearStrategy;
import kd.fi.er.business.trip.task.tripboards.cleartask.strategy.TruncateClearStrategy;

public class ClearTableTaskService {
    private static final Log logger = LogFactory.getLog(ClearTableTaskService.class);
    private final ClearTaskRepository repository = new ClearTaskRepository();
    /**
     * Order matters here: getStrategy returns the first match, so a name accepted by two
     * strategies goes to the earlier one in this list.
     */
    private final List<ClearStrategy> strategies = Arrays.asList(
            new TruncateClearStrategy(),
            new CustomClearStrategy()
    );

    /**
     * 用ER_TABLE_CLEAR_TASK中存在的所有表
     */
    public void clearAll() {
        List<ClearTask> tasks = repository.loadPendingTasks();
        execute(tasks);
    }

    /**
     * 清理数据
     * @param tableNames：需要清理的表明
     */
    public void clearByTableNames(List<String> tableNames) {
        // Tasks are matched by exact List.contains on the table name, so an empty list selects no
        // task.
        List<ClearTask> tasks = repository.loadPendingTasks().stream()
                .filter(t -> tableNames.contains(t.getTableName()))
                .collect(Collectors.toList());
        execute(tasks);
    }

    private void execute(List<ClearTask> tasks) {
        List<ClearTask> toUpdate = new ArrayList<>();
        for (ClearTask task : tasks) {
            try {
                ClearStrategy strategy = getStrategy(task.getStrategy());
                // A task with no matching strategy is neither run nor saved, so it keeps its
                // status and is loaded again on the next run.
                if (strategy == null) {
                    logger.info("未知清理策略: {}", task.getStrategy());
                    continue;
                }
                strategy.clear(task);
                markDone(task);
                toUpdate.add(task);
            } catch (Exception ex) {
                markFailed(task);
                toUpdate.add(task);
                logger.error("清理失败: taskId=" + task.getId() + ", table=" + task.getTableName(), ex);
            }
        }
        // Runs even when the list is empty.
        repository.updateTasks(toUpdate);
    }

    private ClearStrategy getStrategy(String strategyName) {
        return strategies.stream()
                .filter(s -> s.supports(strategyName))
                .findFirst()
                .orElse(null);
    }

    private void markDone(ClearTask task) {
        task.setStatus("DONE");
        task.setExecuteTime(new Date());
    }

    private void markFailed(ClearTask task) {
        task.setStatus("FAILED");
        task.setExecuteTime(new Date());
    }
}
