/*
 * Generic agent driven by configuration: the agent number given at construction prefixes the
 * config keys for its skill id and its thinking step. Result parsing turns the data's dataInfo
 * text into JSON. Any missing or unusable piece yields null instead of an error result.
 */
package kd.fi.er.business.ai.agent.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.agent.AbstractAgentService;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

public class DefaultAgent extends AbstractAgentService {

    private static final Log logger = LogFactory.getLog(DefaultAgent.class);

    private String agentNumber;

    public DefaultAgent(String agentNumber) {
        this.agentNumber = agentNumber;
    }


    @Override
    public Long getSKillId() {
        // Reads the key agentNumber_SKillId; a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        String skillId = ErStdConfig.get(agentNumber+"_SKillId");
        if (skillId != null) {
            return Long.valueOf(skillId);
        }
        return null;
    }


    @Override
    public JSONObject formatAgentValue(Map<String, Object> result) {
        // Only an errCode equal to the string "0" counts as success.
        if (result== null || !"0".equals(result.get("errCode"))) {
            return null;
        }

        Map<String, Object> data = (Map<String, Object>) result.getOrDefault("data",new HashMap<>());
        String dataInfo = (String) data.getOrDefault("dataInfo","");
        if (StringUtils.isNotBlank(dataInfo)) {
            dataInfo = ErAIUtils.cleanPromptOutput(dataInfo);
            if (StringUtils.isBlank(dataInfo)) {
                logger.info("dataInfo is null");
                return null;
            }
            try {
                return JSON.parseObject(dataInfo);
            } catch (Exception e) {
                logger.info("解析信息失败：",e);
                return null;
            }
        }
        return null;
    }


    @Override
    public ThinkingStep getThinkingStep() {
        String steps = ErStdConfig.get(agentNumber+"_ThinkStep");
        // The value must hold at least three comma-separated parts, which are passed in order to
        // ThinkingStep. For "a,b,c,d" the fourth part is ignored, while "a,b" gives null.
        if (StringUtils.isNotBlank(steps)) {
            String[] split = steps.split(",");
            if (split.length>2){
                return new ThinkingStep(split[0], split[1], split[2]);
            }
        }
        return null;
    }
}
