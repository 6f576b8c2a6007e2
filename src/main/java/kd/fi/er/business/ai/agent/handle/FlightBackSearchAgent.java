/*
 * Return-flight variant of the search agent: it keeps the parent's execution and only changes the
 * agent number placed in the call parameters and the thinking step texts.
 */
package kd.fi.er.business.ai.agent.handle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;

public class FlightBackSearchAgent extends FlightGoSearchAgent {
    private static final Log logger = LogFactory.getLog(FlightBackSearchAgent.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        logger.info("FlightGoSearchAgent execute");
        return super.execute(params);
    }

    @Override
    public Map<String, Object> prepareInvokeGaiParams(Map<String, Object> params) {
        // A fresh invokeGaiParams map carrying the return search code replaces whatever was in
        // params before the parent prepares the rest.
        Map<String, Object> invokeGaiParams = new HashMap<>();
        invokeGaiParams.put("agentNumber", AgentNumberEnum.FLIGHTBACK.getSearch());
        params.put("invokeGaiParams", invokeGaiParams);
        return super.prepareInvokeGaiParams(params);
    }


    @Override
    public ThinkingStep getThinkingStep() {
       // All three texts are localized through ResManager with their resource keys.
       return new ThinkingStep(ResManager.loadKDString("筛选合适的返程机票信息...", "er_ai_text_09","fi-er-business"),
               ResManager.loadKDString("返程机票预订","er_ai_text_10","fi-er-business"),ResManager.loadKDString("筛选机票","er_ai_text_08","fi-er-business"));

    }

}
