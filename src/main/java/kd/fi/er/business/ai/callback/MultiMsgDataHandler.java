/*
 * Several messages at once (messages).
 */
package kd.fi.er.business.ai.callback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Several messages at once (messages): each is shown on the assistant page, and their texts are
 * handed back one per line.
 */
public class MultiMsgDataHandler implements AICallbackMsgHandler {

    @Override
    public String handleMsg(Map<String, Object> callBackParam) {
        Object messages = callBackParam.get("messages");
        if (!(messages instanceof Collection)) {
            return "";
        }
        List<String> texts = new ArrayList<>();
        for (Object message : (Collection<?>) messages) {
            if (message != null) {
                AICallbackMsgHandler.forward(callBackParam, "chat", message);
                texts.add(message.toString());
            }
        }
        return String.join("\n", texts);
    }
}
