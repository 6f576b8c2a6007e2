/*
 * Handles one kind of callback message of the AI flow (see AICallbackMsgHandlerFactory).
 */
package kd.fi.er.business.ai.callback;

import java.util.Map;

import kd.fi.er.business.utils.ErAIUtils;

/**
 * Handles one kind of callback message of the AI flow (see AICallbackMsgHandlerFactory). The
 * callback map carries sessionId, the message text (message) and the flow's output; the answer is
 * the text handed back to the flow.
 */
public interface AICallbackMsgHandler {

    String handleMsg(Map<String, Object> callBackParam);

    /** Passes the message of the callback on to the assistant page of its session. */
    static void forward(Map<String, Object> callBackParam, String schemeType, Object message) {
        Object sessionId = callBackParam.get("sessionId");
        if (sessionId == null) {
            return;
        }
        String identifytype = ErAIUtils.getIdentifytypeBySessionid(sessionId.toString()).getValue();
        ErAIUtils.sendMsgToErAssistant(identifytype, schemeType, message, null);
    }

    static String text(Map<String, Object> callBackParam, String key) {
        Object value = callBackParam.get(key);
        return value == null ? "" : value.toString();
    }
}
