/*
 * An error of the flow: its message is shown on the assistant page and handed back.
 */
package kd.fi.er.business.ai.callback;

import java.util.Map;

/**
 * An error of the flow: its message is shown on the assistant page and handed back.
 */
public class ErrorDataHandler implements AICallbackMsgHandler {

    @Override
    public String handleMsg(Map<String, Object> callBackParam) {
        String message = AICallbackMsgHandler.text(callBackParam, "errorMsg");
        if (message.isEmpty()) {
            message = AICallbackMsgHandler.text(callBackParam, "message");
        }
        AICallbackMsgHandler.forward(callBackParam, "error", message);
        return message;
    }
}
