/*
 * The streamed answer is complete: the page is told so.
 */
package kd.fi.er.business.ai.callback;

import java.util.Map;

/**
 * The streamed answer is complete: the page is told so.
 */
public class StreamDoneDataHandler implements AICallbackMsgHandler {

    @Override
    public String handleMsg(Map<String, Object> callBackParam) {
        AICallbackMsgHandler.forward(callBackParam, "streamDone", "");
        return "";
    }
}
