// Stand-in for the platform: the AI prompt service of another app; it answers with the reply the data file gives for
// the prompt id ("aiReplies"), and that no AI is present when it gives none.
package kd.bos.host.services;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Journal;

public class GaiPromptService {
    public Map<String, Object> syncCall(Object promptId, Object input, Map<String, Object> variables) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("promptId", promptId);
        call.put("input", input);
        call.put("variables", variables);
        Journal.sent("ai/gai/GaiPromptService.syncCall", call);
        Object reply = ServiceData.aiReply(promptId);
        if (reply == null) {
            return noAiAnswer();
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("llmValue", ServiceData.text(reply));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", Boolean.TRUE);
        result.put("errorCode", "0");
        result.put("data", data);
        return result;
    }

    static Map<String, Object> noAiAnswer() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", Boolean.FALSE);
        result.put("errorCode", "1");
        result.put("message", "no AI service is present here");
        return result;
    }
}
