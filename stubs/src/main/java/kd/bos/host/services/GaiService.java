// Stand-in for the platform: the AI chat service of another app; it takes a message to a skill the data file gives a
// reply for ("aiReplies"), and answers with an error for any other (no AI service is present here).
package kd.bos.host.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Journal;

public class GaiService {
    public String chat(String chatParams) {
        Journal.sent("ai/gai/GaiService.chat", chatParams);
        JSONObject message = JSON.parseObject(chatParams).getJSONObject("message");
        JSONObject result = new JSONObject();
        if (message != null && ServiceData.aiReply(message.get("skillId")) != null) {
            result.put("errorCode", "0");
            result.put("description", "");
        } else {
            result.put("errorCode", "1");
            result.put("description", "no AI service is present here");
        }
        return result.toJSONString();
    }
}
