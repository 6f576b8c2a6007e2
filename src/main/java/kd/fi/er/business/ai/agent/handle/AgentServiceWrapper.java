/*
 * Decorates another agent service so that its run is shown on think cards addressed by
 * identifytype. When the wrapped agent supplies a thinking step, execute opens a bottom card and
 * keeps its handle in level1Bottom. formatAgentValue later reuses that handle, so it is meant to
 * be called after execute on the same wrapper. Other calls pass straight through.
 */
package kd.fi.er.business.ai.agent.handle;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.agent.IAgentService;
import kd.fi.er.business.ai.thinkcard.ThinkCardSender;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;

/**
 * @Description agent执行
 */
public class AgentServiceWrapper implements IAgentService {

    private static final Log logger = LogFactory.getLog(AgentServiceWrapper.class);

    IAgentService agentService;

    private String identifytype;

    /**
     * Handle returned by createBottom; it stays null when execute found no thinking step.
     */
    private String level1Bottom;

    public AgentServiceWrapper(IAgentService agentService, String identifytype) {
        this.agentService = agentService;
        this.identifytype = identifytype;
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {

        ThinkingStep thinkingStep = agentService.getThinkingStep();

        if(thinkingStep!=null) {
            // An interrupt during the brief pause after card creation aborts execution with a
            // RuntimeException.
            ThinkCardSender.editTopCard(identifytype,null,null,null);
            level1Bottom = ThinkCardSender.createBottom(identifytype, thinkingStep.getAgentName(), thinkingStep.getCutTask());
            try{
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }


        Map<String, Object> execute = agentService.execute(params);

        // Cards are only updated when there is a thinking step and the result carries a data
        // entry; otherwise the result is returned unchanged.
        if (null == execute || thinkingStep == null || null == execute.get("data")) {
            return execute;
        }
        Map<String, Object> data = (Map<String, Object>) execute.getOrDefault("data",new HashMap<>());
        if (data!=null){
            logger.info("data"+data.toString());
            Object reason = data.get("reason");
            if (reason!=null){
                // Only a non-null reason updates the bottom card, passed with the value 50.
                ThinkCardSender.editBottom(identifytype,reason.toString(),level1Bottom,50);
            }
        }

        return execute;
    }

    @Override
    public Map<String, Object> prepareInvokeGaiParams(Map<String, Object> params) {
        return agentService.prepareInvokeGaiParams(params);
    }

    @Override
    public JSONObject formatAgentValue(Map<String, Object> result) {

        JSONObject jsonObject = agentService.formatAgentValue(result);
        ThinkCardSender.editBottom(identifytype,"",level1Bottom,100);
        return jsonObject;
    }

    @Override
    public Long getSKillId() {
        return agentService.getSKillId();
    }



}
