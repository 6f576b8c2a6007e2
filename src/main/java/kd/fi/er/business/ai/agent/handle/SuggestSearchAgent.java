/*
 * Asks the suggestion process for the choices of the plan's drop-down lists.
 */
package kd.fi.er.business.ai.agent.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.ai.agent.AbstractAgentService;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Asks the suggestion process for the choices of the plan's drop-down lists; the answer's
 * suggest (or dataInfo) JSON is the value kept on the plan.
 */
public class SuggestSearchAgent extends AbstractAgentService {

    private static final Log logger = LogFactory.getLog(SuggestSearchAgent.class);

    @Override
    public Long getSKillId() {
        // Same lookup as the other agents, for the process numbered er_process_trip_suggest; null
        // when it is not found.
        QFilter filter = new QFilter("number", "=", "er_process_trip_suggest");
        DynamicObjectCollection query = QueryServiceHelper.query("gai_process", "id", new QFilter[]{filter});
        if (query != null && !query.isEmpty()) {
            return query.get(0).getLong("id");
        }
        return null;
    }

    @Override
    public Map<String, Object> prepareInvokeGaiParams(Map<String, Object> params) {
        Map<String, Object> invokeGaiParams = new HashMap<>();
        // agentNumber is the literal "suggest", not an AgentNumberEnum value; intention is put
        // even when null.
        invokeGaiParams.put("agentNumber", "suggest");
        invokeGaiParams.put("intention", params.get("intention"));
        Long billId = ErCommonUtils.getPk(params.get("bill"));
        // The bill id is added whenever the bill has a nonzero key, next to any intention; unlike
        // the hotel search, no case stops the request.
        if (billId != null && billId != 0L) {
            invokeGaiParams.put("billId", billId.toString());
        }
        params.put("invokeGaiParams", invokeGaiParams);
        return super.prepareInvokeGaiParams(params);
    }

    @Override
    public JSONObject formatAgentValue(Map<String, Object> result) {
        if (result == null || !"0".equals(result.get("errCode"))) {
            return null;
        }
        Map<String, Object> data = (Map<String, Object>) result.getOrDefault("data", new HashMap<>());
        // suggest wins whenever it is non-null, even if blank: suggest "" with a filled dataInfo
        // gives value "" and so null.
        Object value = data.get("suggest") != null ? data.get("suggest") : data.get("dataInfo");
        if (value == null || StringUtils.isBlank(value.toString())) {
            return null;
        }
        String text = ErAIUtils.cleanPromptOutput(value.toString());
        try {
            // The cleaned text must parse as a JSON object; blank text gives null, and a parse
            // failure is logged and also gives null.
            return StringUtils.isBlank(text) ? null : JSON.parseObject(text);
        } catch (Exception e) {
            logger.info("SuggestSearchAgent suggest does not parse", e);
            return null;
        }
    }
}
