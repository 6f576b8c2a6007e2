/*
 * Sends each sub-task of a planning context to the GAI chat service as a "process" skill call, one
 * at a time on the calling thread. The caller's parameters are copied into one map that every
 * agent reads when it builds its inputs. The "scheme" entry supplies the session id, and that id
 * keys the identify type held in the "er" app cache. After the top thinking card is refreshed,
 * each agent with a skill id is called. On success, the id of a new bottom card is cached per
 * session and agent so a later callback can write the agent's reasoning into it.
 */
package kd.fi.er.business.ai.agent.multi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.business.ai.agent.AgentServiceFactory;
import kd.fi.er.business.ai.agent.IAgentService;
import kd.fi.er.business.ai.agent.context.AgentTaskContext;
import kd.fi.er.business.ai.agent.context.SubAgentTask;
import kd.fi.er.business.ai.thinkcard.ThinkCardSender;

import org.apache.commons.lang3.StringUtils;

public class ProcessDispatcher {
    private static Log logger = LogFactory.getLog(ProcessDispatcher.class);


    /**
     * Returns without doing anything when the context has no sub-tasks. paramMap must not be null
     * and is expected to hold "scheme" as a DynamicObject.
     */
    public static void dispatch(AgentTaskContext taskCtx, Map<String, Object> paramMap) {
        List<SubAgentTask> subTasks = taskCtx.getSubTasks();
        if (subTasks != null && subTasks.size() > 0) {
            // 提前创建HashMap，预设置最终可能的最大容量，减少扩容
            HashMap<String, Object> threadParams = Maps.newHashMapWithExpectedSize(paramMap.size());
            threadParams.putAll(paramMap);
            DynamicObject scheme = (DynamicObject) paramMap.get("scheme");
            // Without a scheme the session id falls back to an empty string, so the cache lookup
            // and the card keys below are still built.
            Object sessionid = scheme != null ? scheme.get("sessionid") : "";
            String identifytype = AppCache.get("er").get("ErAI" + sessionid, String.class);
            // An empty identify type is only logged; the card calls below still run with it.
            if (StringUtils.isEmpty(identifytype)) {
                logger.info("获取identifytype为空, 入参{}", sessionid);
            }
            ThinkCardSender.editTopCard(identifytype, null, null, null);// 先更新头部卡片
            for (SubAgentTask subTask : subTasks) {
                // 单线程
                IAgentService agent = AgentServiceFactory.createService(subTask.getAgentNo());
                // Agents whose skill id is null or zero are skipped, so they get neither a chat
                // call nor a bottom card.
                if (agent.getSKillId() == null || agent.getSKillId() == 0) {
                    continue;
                }
                // agentNo and planId are the keys RecommandTask.onCallBack later reads from its
                // output to find the agent and the plan row.
                Map<String, Object> invokeGaiParams = agent.prepareInvokeGaiParams(threadParams);
                if (invokeGaiParams == null) {
                    logger.info("invokeGaiParams为空, agentNo:{}", subTask.getAgentNo());
                    continue;
                }
                invokeGaiParams.put("agentNo", subTask.getAgentNo());
                invokeGaiParams.put("planId", taskCtx.getPlanID());
                logger.info("invokeGaiParams{}, this.planId:{}", invokeGaiParams,taskCtx.getPlanID());
                Object userInput = threadParams.getOrDefault("userInput", "");
                JSONObject chatParams = new JSONObject();
                chatParams.put("sessionId", sessionid);
                JSONObject messageJson = new JSONObject();
                messageJson.put("query", userInput);
                messageJson.put("skillId", agent.getSKillId());
                messageJson.put("skillType", "process");
                messageJson.put("inputParams", invokeGaiParams);
                chatParams.put("message", messageJson);
                // This is a blocking call; the reply is a JSON string whose errorCode "0" means
                // success.
                String result = (String) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "chat", new Object[]{chatParams.toJSONString()});
                logger.info("invoke chat result:{}", result);
                JSONObject resultJson = JSON.parseObject(result);
                if ("0".equals(resultJson.getString("errorCode"))) {
                    String level1Bottom = ThinkCardSender.createBottom(identifytype, agent.getThinkingStep().getAgentName(), agent.getThinkingStep().getCutTask());
                    // The key joins the session id and the agent number in the same format that
                    // onCallBack uses to read it, so both places must change together.
                    String cacheKey=String.format("thinkcard%1s%2s",sessionid,subTask.getAgentNo());
                    AppCache.get("er").put(cacheKey, level1Bottom);
                }else{
                    logger.error("gaiservice.chat error:{}", result);
                }
            }
        }
    }
}
