/*
 * Forwards a status and message from the assistant flow to its UI front end, whatever the action
 * name. It reads the target identifier cached in the "er" app cache under "ErAI" plus the session
 * id and passes it to ErAIUtils.sendMsgToErAssistant with an empty JSON object. The returned map
 * is always empty.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.cache.AppCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErAIUtils;

/**
 * <p>
 * 通知智能助手的UI前端
 *
 */
public class CosmicReimburseSendMsgAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(CosmicReimburseSendMsgAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> returnParams = new HashMap<>(4);

        String status = params.get("status");
        Object message = params.get("message");
        String sessionId = params.get("sessionId");
        // An "end" status always sends an empty message, whatever was supplied.
        if ("end".equals(status)) {
            message = "";
        }
        // The cache key is "ErAI" followed by the session id, so the identifier must have been
        // cached under that key earlier for the message to reach a front end.
        String identifytype = AppCache.get("er").get("ErAI"+sessionId,String.class);
        // A "tipsCard" message is wrapped as the single element of a JSON array; every other
        // status sends the plain string.
        if ("tipsCard".equals(status)) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(message);
            ErAIUtils.sendMsgToErAssistant(identifytype, status, jsonArray,new JSONObject());
        } else {
            ErAIUtils.sendMsgToErAssistant(identifytype, status, message,new JSONObject());
        }

        return returnParams;
    }
}
