/*
 * Reuses the outbound train search flow for the return trip. It differs from the parent only in
 * the agent number it passes on and in the thinking-step texts it shows.
 */
package kd.fi.er.business.ai.agent.handle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;

public class TrainBackSearchAgent extends TrainGoSearchAgent {

    private static final Log logger = LogFactory.getLog(TrainBackSearchAgent.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {

        logger.info("TrainBackSearchAgent execute");

        return super.execute(params);
    }

    @Override
    public Map<String, Object> prepareInvokeGaiParams(Map<String, Object> params) {

        Map<String, Object> invokeGaiParams = new HashMap<>();
        // The parent compares this value with the TRAINBACK search number. On a match it sends
        // that number and reads the scheme rows stored under it instead of the outbound ones.
        // Because a fresh map is used, any earlier invokeGaiParams content is dropped.
        invokeGaiParams.put("agentNumber", AgentNumberEnum.TRAINBACK.getSearch());
        params.put("invokeGaiParams", invokeGaiParams);

        return super.prepareInvokeGaiParams(params);
    }

    @Override
    public ThinkingStep getThinkingStep() {
        return new ThinkingStep(
                ResManager.loadKDString("筛选合适的返程火车信息...", "er_ai_text_01", "fi-er-business", new Object[0]), ResManager.loadKDString("返程火车预订", "er_ai_text_02", "fi-er-business", new Object[0]),
                ResManager.loadKDString("筛选火车", "er_ai_text_03", "fi-er-business", new Object[0])
        );
    }
}
