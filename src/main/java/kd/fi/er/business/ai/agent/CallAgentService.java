/*
 * Runs a set of agents for a travel recommendation plan and records their results. callAgent
 * checks the scheme object in params, builds a RecommendPlanBean from its pk, session id, scheme
 * type and bill id, and hands callAgents to a background thread. callAgents submits one task per
 * agent number and waits for all of them. It then writes the collected rows to
 * t_er_recomplandetail and t_er_recomplanorder in one transaction. The three row lists are shared
 * by the agent tasks and filled concurrently. The flags tripThink, confirmBooking and
 * reRecommended in params choose the progress card updates, the plan title and which card is sent
 * at the end.
 */
package kd.fi.er.business.ai.agent;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.ai.agent.bean.RecommendPlanBean;
import kd.fi.er.business.ai.agent.handle.AgentServiceWrapper;
import kd.fi.er.business.ai.thinkcard.ThinkCardSender;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and a logger, with no instance state.
 */
public class CallAgentService {

    private static Log logger = LogFactory.getLog(CallAgentService.class);

    /**
     * 异步执行agent
     * @param agents
     * @param params
     */
    public static void callAgent(String[] agents, Map<String, Object> params) {
        logger.info("callAgent" + StringUtils.join(agents, ","));
        // Without a scheme entry there is no plan to update, so nothing is scheduled.
        if (params == null || !params.containsKey("scheme")) {
            logger.info("params为空或不包含'scheme'");
            return;
        }

        Object schemeObj = params.get("scheme");
        if (!(schemeObj instanceof DynamicObject)) {
            logger.info("scheme类型不匹配");
            return;
        }

        DynamicObject recommendPlan = (DynamicObject) schemeObj;
        Object pkValueObj = recommendPlan.getPkValue();
        String sessionId = (String) recommendPlan.get("sessionid");
        String schemeType = (String) recommendPlan.get("schemetype");
        Long billid = (Long) recommendPlan.get("billid");


        // Pk, session id and scheme type must all be present; billid may be null and is passed on
        // as it is.
        if (pkValueObj instanceof Long && sessionId != null && schemeType != null) {
            Long pkValue = (Long) pkValueObj;
            RecommendPlanBean plan = new RecommendPlanBean(pkValue, sessionId, schemeType, billid);
            try {
                // Runs callAgents asynchronously with the caller's RequestContext, so callAgent
                // returns before any agent finishes; this catch only covers failure to schedule
                // the task, not errors inside callAgents.
                ThreadService.execute(() -> callAgents(agents, params, plan), TaskType.ER_LOWFREQUENCYTASK_TASK,
                        RequestContext.get());
            } catch (Exception e) {
                logger.error("callAgents", e);
            }
        } else {
            logger.info("scheme属性值为空或类型不匹配");
        }
    }

    /**
     * 同步请求Agent服务，再更新方案明细
     * @param agents
     * @param params
     * @param plan
     */
    public static void callAgents(String[] agents, Map<String, Object> params, RecommendPlanBean plan) {
        // Updates one agent's detail row of plan fid with the formatted value, a status of "1"
        // (success) or "2" (error) as ReCommandCardService defines them, and the booked flag.
        String updateSql = "update t_er_recomplandetail set fagentvalue_tag = ?, fentrystatus = ?, fisbook = ? where fid = ? and fagentnumber = ?";
        // Sets only the booked flag on a detail entry chosen by its entry id; it is used for the
        // agent numbers in recomAgentnumbers.
        String updateSql2 = "update t_er_recomplandetail set  fisbook = ? where fentryid = ?";
        // Adds one order row per booked agent, linking the plan, a new entry id, a sequence
        // number, the agent's detail entry and the returned order id.
        String insertSql = "insert into t_er_recomplanorder (fid, fentryid, fseq, fagententryid, fordernum) values (?, ?, ?, ?, ?)";
        int insertSize = 0;
        // Placeholder array; only the confirmBooking branch replaces it with generated ids, and
        // only that branch reads it.
        long[] entryIds = new long[agents.length];
        // These lists are synchronized because every agent task appends to them from its own
        // thread.
        List<Object[]> paramsList = Collections.synchronizedList(new ArrayList<>());
        List<Object[]> paramsList2 = Collections.synchronizedList(new ArrayList<>());
        List<Object[]> paramsInsList = Collections.synchronizedList(new ArrayList<>());
        DynamicObjectCollection entryentity = null;
        Set<String> recomAgentnumbers = null;
        if (params.get("tripThink") != null) {
            Pair<String, String> sessionPair = ErAIUtils.getIdentifytypeBySessionid(plan.getSessionId());
            // Resets the top progress card to step 0 of agents.length before any agent starts.
            ThinkCardSender.editTopCard(sessionPair.getValue(), ErAIUtils.multiLanguageAgent(ResManager.loadKDString("多agent协作中...", "er_ai_text_24", "fi-er-business", new Object[0])), 0, agents.length);
        }
        if (params.get("confirmBooking") != null) {
            // In booking mode the stored plan is loaded so that each agent number can be matched
            // to its detail entry id, and so that new order rows continue after the existing order
            // entries.
            DynamicObject rec = BusinessDataServiceHelper.loadSingle(plan.getFid(), "er_agent_recommendplan", "id,entryentity.id,orderentry.id,entryentity.agentnumber");
            entryentity = rec.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection orderentry = rec.getDynamicObjectCollection("orderentry");
            // Example: with 2 existing order entries, the new order rows get sequence numbers 3, 4
            // and so on.
            insertSize = orderentry.size();
            // One id is reserved per agent, although only agents that return an order id use one.
            entryIds = DB.genLongIds("t_er_recomplanorder", agents.length);
            recomAgentnumbers = (Set<String>) params.get("recomAgentnumbers");
            plan.setTitle(ErAIUtils.multiLanguageAgent(ResManager.loadKDString("进入预订程序", "er_ai_text_34", "fi-er-business", new Object[0])));
            // A booking result needs no confirm button; the recommendation branches below set
            // needConfirm so that their card offers a booking button.
            plan.setNeedConfirm(false);
        } else {
            if (params.get("reRecommended") != null) {
                plan.setTitle(ErAIUtils.multiLanguageAgent(ResManager.loadKDString("已根据您的要求，重新调整了出行方案", "er_ai_text_32", "fi-er-business", new Object[0])));
                plan.setNeedConfirm(true);
            } else {
                plan.setTitle(ErAIUtils.multiLanguageAgent(ResManager.loadKDString("结合您的历史出行个人偏好、企业的差旅标准，为您量身定制了一站式商旅出行方案", "er_ai_text_33", "fi-er-business", new Object[0])));
                plan.setNeedConfirm(true);
            }
        }

        // count feeds the per-task progress update, and size counts the order rows added in
        // booking mode; each row takes its own size value to index finalEntryIds and the order sequence.
        AtomicInteger count = new AtomicInteger(1);
        AtomicInteger size = new AtomicInteger(0);
        List<Future<?>> futures = Lists.newArrayListWithExpectedSize(8);
        // Holds each agent's value under its number when booking fails with error code
        // 1000001; the shared map is then set on the plan.
        Map<String, Object> extInfoMap = Collections.synchronizedMap(new HashMap<>(8));
        for (String agentNo : agents) {
            // If the factory gives null for this number, the task records an error row instead of
            // calling an agent.
            IAgentService agent = AgentServiceFactory.createService(agentNo);
            if (params.get("tripThink") != null) {
                Pair<String, String> sessionPair = ErAIUtils.getIdentifytypeBySessionid(plan.getSessionId());
                // With tripThink, the agent is wrapped together with the identify type taken from
                // the session pair.
                agent = new AgentServiceWrapper(agent, sessionPair.getValue());
            }
            final IAgentService finalAgent = agent;
            // Copied into effectively final locals so that the task lambda can capture them.
            final long[] finalEntryIds = entryIds;
            final DynamicObjectCollection finalEntryentity = entryentity;
            final int finalInsertSize = insertSize;
            final Set<String> finalRecomAgentnumbers = recomAgentnumbers;

            Future<?> future = ThreadService.submit(() -> {
                if (finalAgent != null) {
                    Map<String, Object> threadParams = new HashMap<>();
                    // Each task works on its own copy of params, so an agent that changes its
                    // input does not affect the other tasks.
                    threadParams.putAll(params);
                    Map<String, Object> responseMap = finalAgent.execute(threadParams);
                    logger.info(responseMap == null ? "null" : responseMap.toString());
                    JSONObject angetValue = finalAgent.formatAgentValue(responseMap);
                    String angetValueStr = angetValue == null ? "null" : angetValue.toJSONString();
                    Boolean fisbook = false;
                    if (params.get("confirmBooking") != null) {
                        // A booking counts as successful only when the formatted value has a
                        // non-blank order_id.
                        if (null != angetValue && null != angetValue.getString("order_id") && !angetValue.getString("order_id").trim().isEmpty()) {
                            fisbook = true;
                            //更新相应的子表
                            if (null != finalEntryentity) {
                                //更新的子表
                                for (DynamicObject angetEntry : finalEntryentity) {
                                    Long entryId = 0L;
                                    String agentnumber = angetEntry.getString("agentnumber");
                                    // Example: when this agent returns an order id, its matching
                                    // entry yields one update row with status "1" and booked true,
                                    // plus one order row with id finalEntryIds[size] and sequence
                                    // insertSize + size + 1.
                                    if (agentNo.equals(agentnumber)) {
                                        entryId = angetEntry.getLong("id");
                                        paramsList.add(new Object[]{angetValueStr, "1", fisbook, plan.getFid(), agentNo});
                                        int index = size.getAndIncrement();
                                        paramsInsList.add(new Object[]{plan.getFid(), finalEntryIds[index], finalInsertSize + (index + 1), entryId, angetValue.getString("order_id")});
                                    }
                                    // Every entry whose number is in recomAgentnumbers is flagged
                                    // as booked each time any agent books successfully, so the
                                    // same entry can appear in several rows.
                                    if (null != finalRecomAgentnumbers && finalRecomAgentnumbers.contains(agentnumber)) {
                                        entryId = angetEntry.getLong("id");
                                        paramsList2.add(new Object[]{fisbook, entryId});
                                    }
                                }
                            }

                        } else {
                            // Error code 1000001 leaves the detail row unchanged; the value goes
                            // into the plan's ext info instead.
                            if (null != angetValue && BookCardService.REPEAT_BOOKING.equals(angetValue.getString("errorCode"))) {
                                extInfoMap.put(agentNo, angetValue);
                                plan.setExtInfoMap(extInfoMap);
                            }
                            // Any other failure, including a null value, marks the row with status
                            // "2" and booked false.
                            if (null == angetValue || !BookCardService.REPEAT_BOOKING.equals(angetValue.getString("errorCode"))) {
                                paramsList.add(new Object[]{angetValueStr, "2", fisbook, plan.getFid(), agentNo});
                            }
                        }
                    } else {
                        // Outside booking, the suggest agent always counts as a success; other
                        // agents succeed when their value is non-null and errorMsg is blank.
                        if (agentNo.equals("suggest") || (null != angetValue && (null == angetValue.getString("errorMsg") || angetValue.getString("errorMsg").trim().isEmpty()))) {
                            paramsList.add(new Object[]{angetValueStr, "1", fisbook, plan.getFid(), agentNo});
                        } else {
                            paramsList.add(new Object[]{angetValueStr, "2", fisbook, plan.getFid(), agentNo});
                        }
                    }

                } else {
                    // A missing agent still produces a status "2" row carrying the exception text.
                    handleException(agentNo, plan, paramsList, new Throwable("agent is null"));
                }
                if (params.get("tripThink") != null) {
                    Pair<String, String> sessionPair = ErAIUtils.getIdentifytypeBySessionid(plan.getSessionId());
                    // Reports progress to the top card after every task, including failed ones.
                    ThinkCardSender.editTopCard(sessionPair.getValue(), null, count.getAndIncrement(), agents.length);
                }
                return null;
            }, TaskType.ER_TRIP_TASK, RequestContext.get());
            futures.add(future);
        }

        //同步
        for (Future<?> future : futures) {
            try {
                // Waits for all tasks so that the row lists are complete before writing; a failed
                // task is only logged, and any rows it already added are still written.
                future.get();
            } catch (Exception e) {
                logger.error("Exception occurred while executing agent task", e);
            }
        }

        boolean isSuccess = true;
        // All three batches run in one required transaction: a failure marks it for rollback and
        // is rethrown, and the outer catch turns it into isSuccess false, so no card is sent.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 批量更新数据库
                if (!paramsList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), updateSql, paramsList);
                }
                if (!paramsInsList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), insertSql, paramsInsList);
                }
                if (!paramsList2.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), updateSql2, paramsList2);
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            isSuccess = false;
            logger.error("update recomplandetail", e);
        }
        //判断是否执行完毕
        if (isSuccess) {
            // The top card is set to its final step only after the database write has succeeded.
            if (params.get("tripThink") != null) {
                Pair<String, String> sessionPair = ErAIUtils.getIdentifytypeBySessionid(plan.getSessionId());
                ThinkCardSender.editTopCard(sessionPair.getValue(), ErAIUtils.multiLanguageAgent(ResManager.loadKDString("思考完成", "er_ai_text_31", "fi-er-business", new Object[0])), agents.length, agents.length);
            }
            if (params.get("confirmBooking") != null) {
                BookCardService orderCardService = new BookCardService();
                // Booking mode sends the booking card and skips the recommendation card.
                orderCardService.sendCard(plan, agents);

                return;
            }
            //组装报文信息进行下卡
            ReCommandCardService reCommandCardService = new ReCommandCardService();
            reCommandCardService.sendCard(plan);
        }
    }

    /**
     * 异常处理
     *
     * @param agentNo    agent名称
     * @param plan       推荐计划
     * @param paramsList 参数列表
     * @param ex
     */
    private static void handleException(String agentNo, RecommendPlanBean plan, List<Object[]> paramsList, Throwable ex){
        // Stores the exception text as the agent value with status "2" and booked false, in the
        // parameter order that updateSql expects.
        String throwable = ThrowableHelper.toString(ex);
        paramsList.add(new Object[]{throwable, "2", false, plan.getFid(), agentNo});
    }
}
