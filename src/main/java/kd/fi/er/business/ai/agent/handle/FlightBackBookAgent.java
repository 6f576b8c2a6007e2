/*
 * Return-flight variant of the booking agent that reuses all of its parent's behaviour except the
 * marker it puts in the call parameters and the texts of its thinking step.
 */
package kd.fi.er.business.ai.agent.handle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;

public class FlightBackBookAgent extends FlightGoBookAgent {

    private static final Log logger = LogFactory.getLog(FlightBackBookAgent.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        logger.info("FlightBackBookAgent execute");
        return super.execute(params);
    }

    @Override
    public Map<String, Object> prepareInvokeGaiParams(Map<String, Object> params) {
        // Replaces any existing invokeGaiParams with a map holding the return booking code. The
        // parent reads this code to switch to the return direction and pick the return search
        // result.
        Map<String, Object> invokeGaiParams = new HashMap<>();
        invokeGaiParams.put("agentNumber",AgentNumberEnum.FLIGHTBACK.getBook());
        params.put("invokeGaiParams",invokeGaiParams);
        return super.prepareInvokeGaiParams(params);
    }


    @Override
    public ThinkingStep getThinkingStep() {
        return new ThinkingStep(ResManager.loadKDString("返程机票预订", "er_ai_text_21", "fi-er-business"),
                ResManager.loadKDString("机票预订", "er_ai_text_20", "fi-er-business"), ResManager.loadKDString("机票预订", "er_ai_text_20", "fi-er-business"));

    }
}
