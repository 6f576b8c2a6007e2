/*
 * Reuses the outbound train booking flow for the return trip. execute only logs before delegating,
 * and prepareInvokeGaiParams seeds invokeGaiParams with the TRAINBACK booking number so the parent
 * switches to the return-trip agent numbers.
 */
package kd.fi.er.business.ai.agent.handle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;

public class TrainBackBookAgent extends TrainGoBookAgent {

    private static final Log logger = LogFactory.getLog(TrainBackBookAgent.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        logger.info("TrainBackBookAgent execute");
        return super.execute(params);
    }

    @Override
    public Map<String, Object> prepareInvokeGaiParams(Map<String, Object> params) {

        Map<String, Object> invokeGaiParams = new HashMap<>();
        // A fresh map replaces any invokeGaiParams already in params. The parent keeps TRAINBACK
        // only when this exact booking number is present and otherwise falls back to TRAINGO.
        invokeGaiParams.put("agentNumber", AgentNumberEnum.TRAINBACK.getBook());
        params.put("invokeGaiParams", invokeGaiParams);

        return super.prepareInvokeGaiParams(params);
    }

    @Override
    public ThinkingStep getThinkingStep() {
        return new ThinkingStep(
                ResManager.loadKDString("返程火车预订", "er_ai_text_18", "fi-er-business", new Object[0]), ResManager.loadKDString("返程火车预订", "er_ai_text_18", "fi-er-business", new Object[0]),
                ResManager.loadKDString("返程火车预订", "er_ai_text_18", "fi-er-business", new Object[0])
        );
    }
}
