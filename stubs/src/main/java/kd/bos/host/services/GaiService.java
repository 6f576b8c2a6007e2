// Stand-in for the platform: the AI chat service of another app; no AI service is present here, so it answers with an error.
package kd.bos.host.services;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Journal;

public class GaiService {
    public String chat(String chatParams) {
        Journal.sent("ai/gai/GaiService.chat", chatParams);
        JSONObject result = new JSONObject();
        result.put("errorCode", "1");
        result.put("description", "no AI service is present here");
        return result.toJSONString();
    }
}
