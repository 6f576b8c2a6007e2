// Stand-in for the platform: the AI skill process service of another app; it answers with the reply the data file
// gives for the skill id ("aiReplies": the process's output values, each as text), and that no AI is present when it
// gives none.
package kd.bos.host.services;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Journal;

public class GaiProcessService {
    public Map<String, Object> syncCall(Object skillId, Object userInput, Map<String, Object> params) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("skillId", skillId);
        call.put("userInput", userInput);
        call.put("params", params);
        Journal.sent("ai/gai/GaiProcessService.syncCall", call);
        Object reply = ServiceData.aiReply(skillId);
        if (!(reply instanceof JSONObject)) {
            return GaiPromptService.noAiAnswer();
        }
        Map<String, Object> data = new LinkedHashMap<>();
        ((JSONObject) reply).forEach((k, v) -> data.put(k, ServiceData.text(v)));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("errCode", "0");
        result.put("errMsg", "");
        result.put("data", data);
        return result;
    }
}
