// Stand-in for the platform: the AI skill process service of another app; no AI service is present here.
package kd.bos.host.services;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Journal;

public class GaiProcessService {
    public Map<String, Object> syncCall(Object skillId, Object userInput, Map<String, Object> params) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("skillId", skillId);
        call.put("userInput", userInput);
        call.put("params", params);
        Journal.sent("ai/gai/GaiProcessService.syncCall", call);
        return GaiPromptService.noAiAnswer();
    }
}
