/*
 * One row of er_table_clear_task.
 */
package kd.fi.er.business.trip.task.tripboards.cleartask.model;

import java.util.Date;

/**
 * One row of er_table_clear_task: the table to clear, the strategy and condition to use, and the
 * task's status, retry flag and execute time.
 */
public class ClearTask {

    private Long id;
    private String tableName;
    private String strategy;
    private String condition;
    private String status;
    private boolean retry;
    private Date executeTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
    }
}
