/*
 * Base for agents that pass a user request to a GAI skill. execute takes the skill id from the
 * subclass, builds the call parameters through prepareInvokeGaiParams and calls the syncCall
 * service of the ai app synchronously, returning the map it answers with.
 */
package kd.fi.er.business.ai.agent;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;

public abstract class AbstractAgentService implements IAgentService {

    private static final Log logger = LogFactory.getLog(AbstractAgentService.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        Long sKillId = getSKillId();
        // A null or zero skill id means there is no skill to call, so an empty map comes back
        // without any remote call.
        if (sKillId == null || sKillId == 0L) {
            return new HashMap<>();
        }

        // userInput defaults to an empty string when absent.
        Object userInput = params.getOrDefault("userInput", "");

        Map<String, Object> invokeGaiParams = prepareInvokeGaiParams(params);

        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai",
                "GaiProcessService", "syncCall",
                new Object[]{sKillId, userInput, invokeGaiParams});
    }

    @Override
    public Map<String, Object> prepareInvokeGaiParams(Map<String, Object> params) {
        Long sKillId = getSKillId();
        if (sKillId == null || sKillId == 0L) {
            return new HashMap<>();
        }

        // The caller's invokeGaiParams map is reused when present, so the preferences entry is
        // added to that same map object; otherwise a new map is used.
        Map<String, Object> invokeGaiParams = (Map<String, Object>) params.getOrDefault("invokeGaiParams", new HashMap<>());

        invokeGaiParams.put("personalPreferences", ErAIUtils.queryPersonalPreferences(RequestContext.get().getCurrUserId()));

        logger.info("invokeGaiParams{}, this.class:{}", invokeGaiParams, getClass());
        return invokeGaiParams;
    }

}
