/*
 * The wait is over: the page closes its waiting hint.
 */
package kd.fi.er.business.ai.callback;

import java.util.Map;

/**
 * The wait is over: the page closes its waiting hint.
 */
public class WaitingDoneDataHandler implements AICallbackMsgHandler {

    @Override
    public String handleMsg(Map<String, Object> callBackParam) {
        AICallbackMsgHandler.forward(callBackParam, "waitingDone", "");
        return "";
    }
}
