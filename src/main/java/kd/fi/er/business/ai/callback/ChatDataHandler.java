/*
 * A chat message of the flow: shown on the assistant page and handed back as it is.
 */
package kd.fi.er.business.ai.callback;

import java.util.Map;

/**
 * A chat message of the flow: shown on the assistant page and handed back as it is.
 */
public class ChatDataHandler implements AICallbackMsgHandler {

    @Override
    public String handleMsg(Map<String, Object> callBackParam) {
        String message = AICallbackMsgHandler.text(callBackParam, "message");
        AICallbackMsgHandler.forward(callBackParam, "chat", message);
        return message;
    }
}
