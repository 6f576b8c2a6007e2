/*
 * Handles the end-of-flow callback. It checks the output payload and, only when agentNo, planId
 * and scence are all present, passes the whole callback map to a new RecommandTask.
 */
package kd.fi.er.business.ai.callback;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.fi.er.business.ai.agent.multi.task.imp.RecommandTask;

public class EndOutPutDataHandler implements AICallbackMsgHandler{

    @Override
    public String handleMsg(Map<String, Object> callBackParam) {
        // 获取output
        JSONObject output = (JSONObject) callBackParam.get("output");
        // Null means there was no output payload at all. An empty string is returned when a key is
        // missing and also after a successful dispatch.
        if(output == null){
            return null;
        }
        //请求中是否有值，只要都有就交给推荐任务回调处理
        Object agentNo = output.get("agentNo");
        Object planId = output.get("planId");
        Object scence = output.get("scence");
        if(agentNo == null || planId == null || scence == null){
            return "";
        }
        RecommandTask recommandTask = new RecommandTask();
        recommandTask.onCallBack(callBackParam);
        return "";
    }

    private void notifyView(Object planId) {
    }
}
