/*
 * One sub-agent step of a plan: its agent number is fixed when the task is created, while the
 * result value and status start as null and are filled in later through setters.
 */
package kd.fi.er.business.ai.agent.context;

/**
 * @Description 规划子Agent任务
 */
public class SubAgentTask {

    private String agentNo;//agent编码

    private String agentValue;//agent执行结果

    private String agentStatus;// agent状态

    public SubAgentTask(String agentNo) {
        this.agentNo = agentNo;
    }

    public String getAgentNo() {
        return agentNo;
    }

    public String getAgentValue() {
        return agentValue;
    }


    public void setAgentValue(String agentValue) {
        this.agentValue = agentValue;
    }


    public String getAgentStatus() {
        return agentStatus;
    }

    public void setAgentStatus(String agentStatus) {
        this.agentStatus = agentStatus;
    }
}
