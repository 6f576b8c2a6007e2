/*
 * Mutable holder that pairs a plan id with its list of sub-agent tasks; setters store and getters
 * return the given values as they are, and both stay null until set.
 */
package kd.fi.er.business.ai.agent.context;

import java.util.List;

/**
 * @Description 规划任务上下文
 */
public class AgentTaskContext {
    private Long planID;
    private List<SubAgentTask> subTasks;

    public void setPlanID(Long planID) {
        this.planID = planID;
    }

    public void setSubTasks(List<SubAgentTask> subTasks) {
        this.subTasks = subTasks;
    }

    public List<SubAgentTask> getSubTasks() {
        return subTasks;
    }

    public Long getPlanID() {
        return planID;
    }
}
