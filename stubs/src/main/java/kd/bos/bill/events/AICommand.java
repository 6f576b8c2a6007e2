// Stand-in for the platform: an AI command with its parameters.
package kd.bos.bill.events;

import java.util.LinkedHashMap;
import java.util.Map;

public class AICommand {

    private final Map<String, Object> parameter;

    public AICommand(Map<String, Object> parameter) {
        this.parameter = parameter == null ? new LinkedHashMap<>() : parameter;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
