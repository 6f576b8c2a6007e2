/*
 * The texts an agent shows on its think card: what it is thinking, its name and its task.
 */
package kd.fi.er.business.ai.thinkcard;

/**
 * The texts an agent shows on its think card: what it is thinking, its name and its task.
 */
public class ThinkingStep {

    private final String thinking;
    private final String agentName;
    private final String cutTask;

    public ThinkingStep(String thinking, String agentName, String cutTask) {
        this.thinking = thinking;
        this.agentName = agentName;
        this.cutTask = cutTask;
    }

    public String getThinking() {
        return thinking;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getCutTask() {
        return cutTask;
    }
}
