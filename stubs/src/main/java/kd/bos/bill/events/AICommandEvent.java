// Stand-in for the platform: an AI command sent to a bill web API plugin; the plugin sets the result.
package kd.bos.bill.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.api.ApiResult;

public class AICommandEvent extends EventObject {

    private final AICommand command;
    private ApiResult result;

    public AICommandEvent(Object source, Map<String, Object> parameter) {
        super(source);
        this.command = new AICommand(parameter);
    }

    public AICommand getCommand() {
        return command;
    }

    public ApiResult getResult() {
        return result;
    }

    public void setResult(ApiResult result) {
        this.result = result;
    }
}
