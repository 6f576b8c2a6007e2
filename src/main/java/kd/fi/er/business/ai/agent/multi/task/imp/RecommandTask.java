/*
 * Runs a travel-plan recommendation for one trip request bill and completes it through callbacks.
 * startProcess asks a prompt service to plan the trip, which names the agents to involve, and
 * shows the planning steps on thinking cards. It then saves an er_agent_recommendplan record with
 * one pending entry per agent and hands the sub-tasks to ProcessDispatcher. Each agent's reply
 * later reaches onCallBack, which writes the agent's reasoning to its cached card, stores the
 * formatted value in the plan detail table and marks the entry done. Once no entry is pending,
 * notifyView closes the top card and sends the recommendation card.
 */
package kd.fi.er.business.ai.agent.multi.task.imp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.dlock.DLock;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.ai.agent.AgentServiceFactory;
import kd.fi.er.business.ai.agent.IAgentService;
import kd.fi.er.business.ai.agent.ReCommandCardService;
import kd.fi.er.business.ai.agent.bean.RecommendPlanBean;
import kd.fi.er.business.ai.agent.context.AgentTaskContext;
import kd.fi.er.business.ai.agent.context.H5Context;
import kd.fi.er.business.ai.agent.context.SubAgentTask;
import kd.fi.er.business.ai.agent.multi.ProcessDispatcher;
import kd.fi.er.business.ai.agent.multi.task.IMultiAgentTask;
import kd.fi.er.business.ai.thinkcard.ThinkCardSender;
import kd.fi.er.business.utils.ErAIUtils;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * 智能推荐方案实现类
 * 核心流程：
 * 1. 行程规划
 * 2. 多智能体协作分析
 * 3. 结果汇总与推送
 */
public class RecommandTask implements IMultiAgentTask {

    private static Log logger = LogFactory.getLog(RecommandTask.class);
    /**
     * Set by initContext during startProcess and read by the dispatcher; it is null until then.
     */
    private AgentTaskContext context;
    /**
     * startProcess needs this bill and throws without it. onCallBack uses none of these instance
     * fields, so an instance built with the no-arg constructor can still handle callbacks.
     */
    private DynamicObject tripReqBill;
    private H5Context h5Context;
    /**
     * Filled by generateRecommandPlan with "scheme" and "bill"; the dispatcher reads "scheme" to
     * get the session id.
     */
    private Map<String, Object> paramsMap;

    public RecommandTask() {
    }

    /**
     * 推荐方案处理构造函数
     *
     * @param tripReqBill 出差申请单单据
     */
    public RecommandTask(DynamicObject tripReqBill, H5Context h5Context) {
        this.tripReqBill = tripReqBill;
        this.h5Context = h5Context;
        this.paramsMap = new HashMap<>(3);
    }

    @Override
    public void startProcess() {
        if (tripReqBill == null) {
            throw new RuntimeException("tripReqBill cannot be null. Please construct the instance with valid parameters before calling startProcess");
        }
        DynamicObjectCollection tripEntrys = tripReqBill.getDynamicObjectCollection("tripentry");
        // Only the first trip entry is planned, so the bill must have at least one entry.
        DynamicObject entry = tripEntrys.get(0);
        if (entry != null) {
            // The returned top card id becomes the parent of the planning card created below.
            String topId = ThinkCardSender.startThinkCard(h5Context.getIdentifytype());
            //构造入参,调用行程规划
            String tripInfo = ErAIUtils.buildTripInfo(entry);
            // The returned map is expected to carry "agents" as a JSON array of agent numbers and
            // "planning" as display text.
            Map<String, Object> outPut = invokeTripPlanAgent(tripInfo);
            JSONArray agents = (JSONArray) outPut.get("agents");
            logger.info("agents:{}", agents == null ? "null" : agents.toJSONString());
            // With no agents the top card shows the failure and nothing is saved or dispatched.
            if (agents == null || agents.size() == 0) {
                ThinkCardSender.editTopCard(h5Context.getIdentifytype(), ErAIUtils.multiLanguageAgent(ResManager.loadKDString("行程规划失败", "er_ai_text_23", "fi-er-business")), 0, 0);
                return;
            }
            //更新顶部卡片推送描述“多agent协作中....”
            ThinkCardSender.editTopCard(h5Context.getIdentifytype(), ErAIUtils.multiLanguageAgent(ResManager.loadKDString("多agent协作中...", "er_ai_text_24", "fi-er-business")), 0, 0);
            //编辑从agent describe
            String planingId = ThinkCardSender.createPlaningCenterBottom(h5Context.getIdentifytype(), ErAIUtils.multiLanguageAgent(ResManager.loadKDString("行程规划分析 Agent", "er_ai_text_25", "fi-er-business")), null, null, 1, new String[]{topId});
            // Each sub card is created and then edited right away with progress 100, so both
            // planning steps appear already complete.
            String sub1Id = ThinkCardSender.createPlaningSubAgentCenterBottom(h5Context.getIdentifytype(), ErAIUtils.multiLanguageAgent(ResManager.loadKDString("接收用户任务", "er_ai_text_26", "fi-er-business")), ErAIUtils.multiLanguageAgent(ResManager.loadKDString("识别用户意图：生成差旅出行方案", "er_ai_text_27", "fi-er-business")), new String[]{planingId});
            ThinkCardSender.editPlaningSubAgentCenterBottom(h5Context.getIdentifytype(), "", sub1Id, 100, new String[]{planingId});
            String planning = (String) outPut.get("planning");

            String subId = ThinkCardSender.createPlaningSubAgentCenterBottom(h5Context.getIdentifytype(), ErAIUtils.multiLanguageAgent(ResManager.loadKDString("生成任务计划", "er_ai_text_28", "fi-er-business")), "", new String[]{planingId});
            ThinkCardSender.editPlaningSubAgentCenterBottom(h5Context.getIdentifytype(), planning, subId, 100, new String[]{planingId});
            //创建差旅推荐方案表（er_agent_recommendplan）
            Long palnId = generateRecommandPlan(tripInfo, agents);
            //初始化任务上下文
            initContext(palnId, agents);
            //分发子任务
            ProcessDispatcher.dispatch(this.context, paramsMap);
        }
    }

    /**
     * 初始化过程参数
     *
     * @return
     */
    private AgentTaskContext initContext(Long planId, JSONArray agents) {
        // Builds one SubAgentTask per array element, in array order, using the element's string
        // form as the agent number; for example ["a","b"] gives two tasks, a then b.
        AgentTaskContext context = new AgentTaskContext();
        this.context = context;
        context.setPlanID(planId);
        List<SubAgentTask> subTasks = Lists.newArrayListWithExpectedSize(agents.size());
        for (int i = 0; i < agents.size(); i++) {
            SubAgentTask subTask = new SubAgentTask(agents.get(i).toString());
            subTasks.add(subTask);
        }
        context.setSubTasks(subTasks);
        return context;
    }

    /**
     * 生成差旅推荐方案表 （er_agent_recommendplan）
     *
     * @param tripInfo
     * @param agents
     * @return
     */
    private Long generateRecommandPlan(String tripInfo, JSONArray agents) {
        MainEntityType er_agent_recommendplan = EntityMetadataCache.getDataEntityType("er_agent_recommendplan");
        // The new object already holds its generated id, so the primary key is known before the
        // save.
        DynamicObject recommendplan = getRecommendplan(er_agent_recommendplan);
        recommendplan.set("sessionid", h5Context.getSessionid());
        recommendplan.set("schemetype", "tripCard");
        recommendplan.set("tripinfo", tripInfo);
        recommendplan.set("billid", tripReqBill.getLong("id"));
        DynamicObjectCollection entryentity = recommendplan.getDynamicObjectCollection("entryentity");
        // seq continues from the current entry count; with an empty collection and agents
        // ["x","y"], the entries get seq 0 and 1.
        int seq = entryentity.size();
        for (Object agent : agents) {
            DynamicObject entryObj = entryentity.addNew();
            entryObj.set("seq", seq++);
            entryObj.set("agentnumber", agent);
            // Status "0" marks an entry as pending. onCallBack sets it to "1", and notifyView
            // waits until no "0" is left.
            entryObj.set("entrystatus", "0");
        }
        // The plan is saved before it is put into paramsMap, so the dispatched agents see a
        // persisted record.
        SaveServiceHelper.save(new DynamicObject[]{recommendplan});
        //构造paramsMap
        paramsMap.put("scheme", recommendplan);
        paramsMap.put("bill", tripReqBill);

        return (Long) recommendplan.getPkValue();
    }

    public DynamicObject getRecommendplan(MainEntityType er_agent_recommendplan) {
        // The id comes from ORM.genLongId for this entity type, which lets generateRecommandPlan
        // return the primary key without reloading.
        return new DynamicObject(er_agent_recommendplan, ORM.create().genLongId(er_agent_recommendplan));
    }

    /**
     * data must hold "output" as a JSONObject containing agentNo and planId; a missing output ends
     * the call silently.
     */
    @Override
    public void onCallBack(Map<String, Object> data) {
        //解析data
        JSONObject output = (JSONObject) data.get("output");
        if (output == null) {
            return;
        }
        //智能体编号
        Object agentNo = output.get("agentNo");
        //推荐方案的pk
        Object planId = output.get("planId");
        // No work is done when the factory returns no service for this agent number.
        IAgentService agent = AgentServiceFactory.createService(String.valueOf(agentNo));
        if (agent != null) {
            //加载差旅推荐方案
            DynamicObject recommendPlan = BusinessDataServiceHelper.loadSingle(Long.parseLong(planId.toString()), "er_agent_recommendplan");
            String sessionId = (String) recommendPlan.get("sessionid");
            // Rebuilds the same key the dispatcher used to cache this agent's bottom card id.
            String cacheKey = String.format("thinkcard%1s%2s",sessionId,agentNo);
            String level1Bottom = AppCache.get("er").get(cacheKey,String.class);
            if (output != null) {
                //回调函数thinking值
                Object reason = output.get("reason");
                // The agent's reasoning is written into its cached bottom card at progress 50.
                if (reason != null) {
                    H5Context context = ErAIUtils.getH5Context(sessionId);
                    ThinkCardSender.editBottom(context.getIdentifytype(),reason.toString(), level1Bottom, 50);
                }
            }
            JSONObject angetValue = agent.formatAgentValue(output);
            // A null formatted value is stored as the text "null".
            String angetValueStr = angetValue == null ? "null" : angetValue.toJSONString();
            List<Object[]> paramsList = new ArrayList<>();
            //是否锁仓，目前写死
            boolean fisbook = false;
            //更新差旅推荐方案明细
            paramsList.add(new Object[]{angetValueStr, "1", fisbook, Long.parseLong(planId.toString()), agentNo});
            String updateSql = "update t_er_recomplandetail set fagentvalue_tag = ?, fentrystatus = ?, fisbook = ? where fid = ? and fagentnumber = ?";
            // The update and the status check run under one lock per plan, so only the last
            // callback sees every entry done.
            try (DLock lock = DLock.create("er_agent_recommendplan_" + planId)) {
                lock.lock();
                if (!paramsList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), updateSql, paramsList);
                }

                // Runs after the update so the status query sees this agent as done.
                notifyView(recommendPlan);
            }
        }
    }

    /**
     * 通知前端页面渲染
     *
     * @param recommendPlan
     */
    private void notifyView(DynamicObject recommendPlan) {
        if (recommendPlan == null) {
            return;
        }
        String sql = "select fentrystatus from t_er_recomplandetail where fid = ?";
        boolean finished = true;
        // Reads every detail status of the plan and stops at the first pending "0". An empty
        // result leaves finished true.
        try (DataSet dataSet = DB.queryDataSet("notifyView", DBRoute.of("er"), sql, new Object[]{recommendPlan.getPkValue()})) {
            while (dataSet.hasNext()) {
                Object o = dataSet.next().get("fentrystatus");
                if ("0".equals(o)) {
                    finished = false;
                    break;
                }
            }
        }
        //所有明细都已完成时推送推荐方案卡片
        if (finished && recommendPlan != null) {
            DynamicObjectCollection dynamicObjectCollection = recommendPlan.getDynamicObjectCollection("entryentity");
            int agentSize = dynamicObjectCollection.size();
            String sessionId = (String) recommendPlan.get("sessionid");
            H5Context h5Context = ErAIUtils.getH5Context(sessionId);

            // Both counts are set to the number of plan entries, showing that all agents are done.
            ThinkCardSender.editTopCard(h5Context.getIdentifytype(), ErAIUtils.multiLanguageAgent(ResManager.loadKDString("思考完成", "er_ai_text_31", "fi-er-business")), agentSize, agentSize);
            Object pkValueObj = recommendPlan.getPkValue();
            String schemeType = (String) recommendPlan.get("schemetype");
            Long billid = (Long) recommendPlan.get("billid");
            // The recommendation card is sent only when the primary key is a Long and both the
            // session id and the scheme type are present.
            if (pkValueObj instanceof Long && sessionId != null && schemeType != null) {
                Long pkValue = (Long) pkValueObj;
                RecommendPlanBean plan = new RecommendPlanBean(pkValue, sessionId, schemeType, billid);
                plan.setTitle(ErAIUtils.multiLanguageAgent(ResManager.loadKDString("结合您的历史出行个人偏好、企业的差旅标准，为您量身定制了一站式商旅出行方案", "er_ai_text_33", "fi-er-business")));
                plan.setNeedConfirm(true);

                ReCommandCardService reCommandCardService = new ReCommandCardService();
                reCommandCardService.sendCard(plan);
            }
        }
    }

    /**
     * 调用智能体：差旅行程规划分析
     *
     * @param tripInfo
     * @return
     */
    private Map<String, Object> invokeTripPlanAgent(String tripInfo) {
        // Makes up to three attempts and stops as soon as the parsed output contains "agents".
        int maxRetries = 3;
        boolean success = false;
        Map<String, Object> outPut = new HashMap<>();
        Map<String, String> variableMap = new HashMap<>();
        long promptId = 2184268422672993280L;
        // The same parameter array is reused on every attempt.
        Object[] promptParams = {promptId, tripInfo, variableMap};
        // 继续尝试
        for (int retryCount = 0; retryCount < maxRetries && !success; retryCount++) {
            try {
                Map<String, Object> apiResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall", promptParams);
                // A false status is logged, and the loop then moves on to the next attempt.
                if (((Boolean) apiResult.getOrDefault("status", false))) {
                    Object data = apiResult.get("data");
                    if (data instanceof Map<?, ?>) {
                        String llmValue = (String) ((Map) data).getOrDefault("llmValue", "");
                        // The LLM text is cleaned before parsing, and getInnerMap exposes the
                        // parsed fields as a plain map.
                        String value = ErAIUtils.cleanPromptOutput(llmValue);
                        JSONObject json = JSONObject.parseObject(value);
                        outPut = json.getInnerMap();
                        //重试判断
                        if (outPut.get("agents") != null) {
                            success = true;
                        }
                    }
                } else {
                    //将结果写入日志，记录任务的处理情况
                    logger.info("fi.er.ErSendMsgOp.buildTripReqAuditMsg:", apiResult);
                }
            } catch (Exception e) {
                // Exceptions, including parse failures, are logged with the attempt number and do
                // not stop the loop.
                logger.error("fi.er.ErSendMsgOp.buildTripReqAuditMsg (retry {}):", retryCount + 1, e);
            }
        }
        // If every attempt fails, this is the last parsed map or an empty map, and startProcess
        // treats the missing "agents" as a planning failure.
        return outPut;
    }
}
