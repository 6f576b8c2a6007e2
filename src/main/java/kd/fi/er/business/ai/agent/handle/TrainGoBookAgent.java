/*
 * Books a train by giving the generative-AI process the train text stored on the scheme under the
 * search agent number of the same direction. The outbound or return direction comes from what a
 * subclass placed in invokeGaiParams. formatAgentValue never returns null: it yields either the
 * parsed booking JSON or an object carrying errorMsg and, where the reply supplied one, errorCode.
 */
package kd.fi.er.business.ai.agent.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.ai.agent.AbstractAgentService;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

public class TrainGoBookAgent extends AbstractAgentService {

    private static final Log logger = LogFactory.getLog(TrainGoBookAgent.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public ThinkingStep getThinkingStep() {

        return new ThinkingStep(
                ResManager.loadKDString("火车去程预订中...", "er_ai_text_16", "fi-er-business", new Object[0]), ResManager.loadKDString("火车预订", "er_ai_text_17", "fi-er-business", new Object[0]),
                ResManager.loadKDString("火车预订", "er_ai_text_17", "fi-er-business", new Object[0])
        );
    }

    @Override
    public Long getSKillId() {

        // The skill id is read from the gai_process record numbered er_process_train_booking,
        // using only the first row. The fixed id below is returned when no such record exists.
        DynamicObjectCollection gai_process = QueryServiceHelper.query("gai_process", "id", new QFilter[] {new QFilter("number", "=", "er_process_train_booking") });
        if (gai_process != null && !gai_process.isEmpty()) {
            DynamicObject gai_processDo = gai_process.get(0);
            Long id = gai_processDo.getLong("id");
            return id;
        }

        return 2228981103581172736L;
    }

    @Override
    public Map<String, Object> prepareInvokeGaiParams(Map<String, Object> params) {

        if (params.get("invokeGaiParams") == null) {
            Map<String, Object> invokeGaiParams = new HashMap<>();
            params.put("invokeGaiParams", invokeGaiParams);
        }

        AgentNumberEnum agentNumber = AgentNumberEnum.TRAINGO;
        Map<String, Object> invokeGaiParams = (Map<String, Object>) params.get("invokeGaiParams");
        // Only the exact TRAINBACK booking number, as set by TrainBackBookAgent, switches to the
        // return trip. A missing value or any other value keeps TRAINGO.
        if (AgentNumberEnum.TRAINBACK.getBook().equals(invokeGaiParams.get("agentNumber"))) {
            agentNumber = AgentNumberEnum.TRAINBACK;
        }
        invokeGaiParams.put("agentNumber", agentNumber.getBook());

        DynamicObject scheme = (DynamicObject) params.get("scheme");
        // params must carry a scheme DynamicObject, whose billid is sent as a string.
        invokeGaiParams.put("billId", String.valueOf(scheme.getLong("billid")));

        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            // Rows are matched on the search number, not the booking number. The booking call
            // therefore receives the value held for the search step of the same direction.
            if (!agentNumber.getSearch().equals(entry.getString("agentnumber"))) {
                continue;
            }
            // The first row with a non-blank value other than the literal text null wins. Its raw
            // string is sent as trainInfo without parsing, and the loop stops.
            if (StringUtils.isNotBlank(entry.getString("agentvalue_tag"))
                && !"null".equals(entry.getString("agentvalue_tag"))) {
                String agentvalue = entry.getString("agentvalue_tag");

                try {

                    invokeGaiParams.put("trainInfo", agentvalue);

                } catch (Exception e) {
                    logger.info("TrainBookAgent invokeAgentService error", e);
                    continue;
                }
                break;
            }
        }

        params.put("invokeGaiParams", invokeGaiParams);
        return super.prepareInvokeGaiParams(params);
    }

    @Override
    public JSONObject formatAgentValue(Map<String, Object> result) {

        JSONObject errjson = new JSONObject();

        // errCode must be the string 0. Any other value, or a null result, yields only errorMsg,
        // taken from errMsg or set to the text null when result itself is null.
        if (result != null && "0".equals(result.get("errCode"))) {
            Map<String, Object> data = (Map<String, Object>) result.getOrDefault("data", new HashMap<>());
            String trainStr = (String) data.getOrDefault("trainInfo", "");
            String errorMsg = (String) data.getOrDefault("errorMsg", "");
            String errorCode = (String) data.getOrDefault("errorCode", "");
            // A blank trainInfo passes the reply's own errorMsg and errorCode through, possibly as
            // empty strings.
            if (StringUtils.isBlank(trainStr)) {
                errjson.put("errorMsg", errorMsg);
                errjson.put("errorCode", errorCode);
                return errjson;
            }

            trainStr = ErAIUtils.cleanPromptOutput(trainStr);

            // Text that is blank after cleaning, or that fails to parse below, gets the generic
            // administrator message instead of the reply's own error fields.
            if (StringUtils.isBlank(trainStr)) {
                logger.info("火车下单失败，flightInfo为空");
                errjson.put("errorMsg", ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business", new Object[0]));
                return errjson;
            }

            try {
                JSONObject trainInfo = JSON.parseObject(trainStr);
                return trainInfo;
            } catch (Exception e) {
                logger.info("解析析信息失败：", ThrowableHelper.toString(e));
                errjson.put("errorMsg", ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business", new Object[0]));
                return errjson;
            }
        } else {
            errjson.put("errorMsg", result == null ? "null" : result.get("errMsg"));
            return errjson;
        }
    }
}
