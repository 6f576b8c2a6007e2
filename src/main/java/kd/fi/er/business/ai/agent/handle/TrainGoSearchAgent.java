/*
 * Searches for a train through a generative-AI process and reshapes the reply into the card JSON
 * the caller shows. execute chooses the search mode from whether an intention was given; without
 * one it requires a bill id, which it keeps in billId for prepareInvokeGaiParams.
 * prepareInvokeGaiParams builds invokeGaiParams from the direction, bill id, intention and any
 * train stored on the scheme, and can return null to stop. formatAgentValue returns null whenever
 * mapping fails.
 */
package kd.fi.er.business.ai.agent.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.ai.agent.AbstractAgentService;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.StringUtils;

public class TrainGoSearchAgent extends AbstractAgentService {

    private static final Log logger = LogFactory.getLog(TrainGoSearchAgent.class);

    /**
     * Written only on the no-intention path of execute. prepareInvokeGaiParams adds billId only
     * while this field is non-null.
     */
    protected Long billId;

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {

        logger.info("TrainGoSearchAgent execute this{}", getClass());

        // A non-blank intention is marked userInput user. Otherwise the search is driven by the
        // bill and marked time.
        if (params.get("intention") != null && !StringUtils.isBlank((String) params.get("intention"))) {
            // 按用户输入的意图查询
            params.put("userInput", "user");
        } else {
            // 无意图时按单据查询
            params.put("userInput", "time");
            // Without an intention a bill is mandatory: a null or zero primary key ends here with
            // an empty map, and the base execute is never called.
            billId = ErCommonUtils.getPk(params.get("bill"));
            if (billId == null || billId == 0) {
                logger.info("TrainSearchAgent excute billId is null");
                return Collections.emptyMap();
            }
        }

        return super.execute(params);
    }

    @Override
    public ThinkingStep getThinkingStep() {

        return new ThinkingStep(
                ResManager.loadKDString("筛选合适的去程火车信息...", "er_ai_text_04", "fi-er-business", new Object[0]), ResManager.loadKDString("去程火车预订", "er_ai_text_05", "fi-er-business", new Object[0]),
                ResManager.loadKDString("筛选火车", "er_ai_text_03", "fi-er-business", new Object[0])
        );
    }

    @Override
    public Long getSKillId() {
        // Same lookup as the booking agent, but for the er_process_train_search process, with its
        // own fixed fallback id.
        DynamicObjectCollection gai_process = QueryServiceHelper.query("gai_process", "id", new QFilter[] {new QFilter("number", "=", "er_process_train_search") });
        if (gai_process != null && !gai_process.isEmpty()) {
            DynamicObject gai_processDo = gai_process.get(0);
            Long id = gai_processDo.getLong("id");
            return id;
        }

        return 2203037096837739520L;
    }

    @Override
    public Map<String, Object> prepareInvokeGaiParams(Map<String, Object> params) {

        if (params.get("invokeGaiParams") == null) {
            Map<String, Object> invokeGaiParams = new HashMap<>();
            params.put("invokeGaiParams", invokeGaiParams);
        }

        String agentNumber = AgentNumberEnum.TRAINGO.getSearch();
        Map<String, Object> invokeGaiParams = (Map<String, Object>) params.get("invokeGaiParams");
        // TrainBackSearchAgent presets the TRAINBACK search number, and anything else, including
        // no preset, resolves to TRAINGO. The chosen number also selects the scheme rows read
        // below.
        if (AgentNumberEnum.TRAINBACK.getSearch().equals(invokeGaiParams.get("agentNumber"))) {
            agentNumber = AgentNumberEnum.TRAINBACK.getSearch();
        }
        invokeGaiParams.put("agentNumber", agentNumber);
        if (billId != null) {
            invokeGaiParams.put("billId", String.valueOf(billId));
        }
        // intention is copied even when null, so the key is always present in the map.
        invokeGaiParams.put("intention", params.get("intention"));

        DynamicObject scheme = (DynamicObject) params.get("scheme");

        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");

        for (DynamicObject entry : entryentity) {
            if (!agentNumber.equals(entry.getString("agentnumber"))) {
                continue;
            }
            // The first row with a usable value wins. Blank values and the literal text null are
            // skipped.
            if (StringUtils.isNotBlank(entry.getString("agentvalue_tag"))
                && !"null".equals(entry.getString("agentvalue_tag"))) {
                String agentvalue = entry.getString("agentvalue_tag");

                try {

                    // Only type, begin, end and takeTime are kept, the same keys formatAgentValue
                    // writes. Text that is not a JSON object moves the loop on to the next row
                    // instead of stopping it.
                    JSONObject jsonObject = JSON.parseObject(agentvalue);
                    JSONObject trainInfo = new JSONObject();
                    trainInfo.put("type", jsonObject.get("type"));
                    trainInfo.put("begin", jsonObject.get("begin"));
                    trainInfo.put("end", jsonObject.get("end"));
                    trainInfo.put("takeTime", jsonObject.get("takeTime"));

                    invokeGaiParams.put("trainInfo", trainInfo);

                } catch (Exception e) {
                    logger.info("trainGoSearchAgent invokeAgentService error", e);
                    continue;
                }
                break;
            }
        }

        // With an intention but no stored train, null is returned and the base preparation is
        // skipped. Without an intention the preparation continues even with no trainInfo.
        if (invokeGaiParams.get("trainInfo") == null && StringUtils.isNotBlank((String) params.get("intention"))) {
            logger.info("trainGoSearchAgent invokeAgentService trainInfo is null,intention:{}", params.get("intention"));
            return null;
        }

        return super.prepareInvokeGaiParams(params);
    }

    @Override
    public JSONObject formatAgentValue(Map<String, Object> result) {

        // Only an errCode equal to the string 0 counts as success. A null result, any other code,
        // or a blank trainInfo all give null.
        if (result != null && "0".equals(result.get("errCode"))) {
            Map<String, Object> data = (Map<String, Object>) result.getOrDefault("data", new HashMap<>());
            String trainStr = (String) data.getOrDefault("trainInfo", "");

            if (StringUtils.isNotBlank(trainStr)) {
                trainStr = ErAIUtils.cleanPromptOutput(trainStr);

                // Cleaning can leave nothing usable; that case is logged and answered with null.
                if (StringUtils.isBlank(trainStr)) {
                    logger.info("火车智能体推荐方案保存记录失败，trainInfo为空");
                    return null;
                }

                try {

                    JSONObject train = new JSONObject();
                    JSONObject begin = new JSONObject();
                    JSONObject end = new JSONObject();

                    // Any exception while mapping, such as unparsable JSON or a null SeatPrice
                    // reaching setScale, is caught below and turns into null.
                    JSONObject trainInfo = JSON.parseObject(trainStr);

                    begin.put("time", trainInfo.getString("FromTime"));
                    begin.put("station", trainInfo.getString("FromStation"));
                    train.put("begin", begin);

                    end.put("time", trainInfo.getString("ToTime"));
                    end.put("station", trainInfo.getString("ToStation"));
                    train.put("end", end);

                    train.put("arrivalLocation", trainInfo.getString("ToStation"));

                    // 计算时间差
                    Date fromTimeFull = TripCommonUtil.strToDate(trainInfo.getString("FromTimeFull"), "yyyy-MM-dd HH:mm");
                    Date ToTimeFull = TripCommonUtil.strToDate(trainInfo.getString("ToTimeFull"), "yyyy-MM-dd HH:mm");
                    // The duration is the gap between the full departure and arrival times, split
                    // into whole hours and leftover whole minutes. For example, 08:15 to 13:40 is
                    // 325 minutes, giving 5h25m, and 22:30 to 06:05 the next day gives 7h35m.
                    Long usertime = ToTimeFull.getTime() - fromTimeFull.getTime();

                    long hours = TimeUnit.MILLISECONDS.toHours(usertime);
                    long remainingMillis = usertime - TimeUnit.HOURS.toMillis(hours);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);

                    String takeTime = hours + "h" + minutes + "m";
                    train.put("takeTime", takeTime);

                    // The list keeps the order seat name, train number, seat number and leaves out
                    // blank parts, so it may hold fewer than three entries or none.
                    LinkedList<String> type = new LinkedList<>();
                    if (StringUtils.isNotBlank(trainInfo.getString("SeatName"))) {
                        type.add(trainInfo.getString("SeatName"));
                    }
                    if (StringUtils.isNotBlank(trainInfo.getString("TrainNumber"))) {
                        type.add(trainInfo.getString("TrainNumber"));
                    }
                    if (StringUtils.isNotBlank(trainInfo.getString("GoSeatNo"))) {
                        type.add(trainInfo.getString("GoSeatNo"));
                    }

                    // yyyy-MM-dd
                    String fromTime = TripCommonUtil.dateStr2DateStr(trainInfo.getString("FromTimeFull"), "yyyy-MM-dd HH:mm", "yyyy-MM-dd");
                    train.put("date", fromTime);

                    train.put("type", type);

                    // 查询出币别
                    DynamicObject dynamicObject =
                        BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                            new QFilter[] {new QFilter("id", "=", Long.valueOf(1L)) });
                    // 得到sign
                    String sign = "";
                    // The currency sign comes from the bd_currency record with id 1. When that
                    // record is missing or has no sign, the price gets no prefix.
                    if (null != dynamicObject && null != dynamicObject.get("sign")) {
                        sign = dynamicObject.getString("sign");
                    }

                    // SeatPrice is rounded half-up to two places before formatting, so 553.455
                    // becomes 553.46 and then gets the sign prefix.
                    train.put("price", sign + TripBoardsUtil.formatDecimal(
                        trainInfo.getBigDecimal("SeatPrice").setScale(2, RoundingMode.HALF_UP)));

                    // train icon
                    train.put("icon", trainInfo.getString("icon"));

                    return train;

                } catch (Exception e) {
                    logger.info("解析火车信息失败：", e);
                    return null;
                }
            }
        } else {
            return null;
        }

        // Reached only when errCode was 0 but trainInfo was blank.
        return null;
    }
}
