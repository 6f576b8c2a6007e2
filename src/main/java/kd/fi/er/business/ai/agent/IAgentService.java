/*
 * Contract for one travel-plan agent used by CallAgentService: execute takes a private copy of the
 * call parameters and returns a raw response map, which formatAgentValue turns into the JSON
 * stored in the plan's detail row; getThinkingStep defaults to null.
 */
package kd.fi.er.business.ai.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.fi.er.business.ai.thinkcard.ThinkingStep;

/**
 * 商旅的计划方案agent
 */
public interface IAgentService {
    /**
     * 执行agent
     * @param params
     */
    Map<String,Object> execute(Map<String, Object> params);
    /**
     * 获取合适的调用参数列表
     *
     * @param params
     * @return
     */
    Map<String,Object> prepareInvokeGaiParams(Map<String, Object> params);

    /**
     * 格式化agent结果，每个具体agent自己处理
     * @param respResult
     * @return
     */
    JSONObject formatAgentValue(Map<String, Object> respResult);

    /**
     * 获取思考步骤，默认无
     * @return
     */
    default ThinkingStep getThinkingStep() {
        return null;
    }

    /**
     * 获取技能ID
     * @return
     */
    Long getSKillId();

}
