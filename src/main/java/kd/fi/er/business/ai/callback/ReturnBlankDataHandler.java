/*
 * A message type nothing needs: answered with blank text.
 */
package kd.fi.er.business.ai.callback;

import java.util.Map;

/**
 * A message type nothing needs: answered with blank text.
 */
public class ReturnBlankDataHandler implements AICallbackMsgHandler {

    @Override
    public String handleMsg(Map<String, Object> callBackParam) {
        return "";
    }
}
