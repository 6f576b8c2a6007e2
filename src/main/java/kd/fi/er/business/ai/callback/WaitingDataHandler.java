/*
 * The flow is working: the waiting hint is shown on the assistant page.
 */
package kd.fi.er.business.ai.callback;

import java.util.Map;

/**
 * The flow is working: the waiting hint is shown on the assistant page.
 */
public class WaitingDataHandler implements AICallbackMsgHandler {

    @Override
    public String handleMsg(Map<String, Object> callBackParam) {
        AICallbackMsgHandler.forward(callBackParam, "waiting", AICallbackMsgHandler.text(callBackParam, "message"));
        return "";
    }
}
