/*
 * Books a flight by preparing parameters from the plan scheme, calling the service through the
 * parent, and turning the reply into JSON. prepareInvokeGaiParams serves both directions: a return
 * booking code already present in invokeGaiParams switches it to the return direction. It then
 * copies the stored result of the matching search step into flightInfo. formatAgentValue never
 * returns null; every failure becomes a JSON object with errorMsg, and with errorCode where the
 * reply gave one.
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

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 机票下单agent
 */
public class FlightGoBookAgent extends AbstractAgentService {

    private static final Log logger = LogFactory.getLog(FlightGoBookAgent.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        return super.execute(params);
    }


    @Override
    public ThinkingStep getThinkingStep() {
        return new ThinkingStep(ResManager.loadKDString("航班去程预订中...", "er_ai_text_19","fi-er-business"),
                ResManager.loadKDString("机票预订","er_ai_text_20","fi-er-business"),ResManager.loadKDString("机票预订","er_ai_text_20","fi-er-business"));
    }


    @Override
    public Long getSKillId() {
        // Looks up the process numbered er_process_flight_booking and uses the first id found;
        // with no match it falls back to a fixed id.
        DynamicObjectCollection query = QueryServiceHelper.query("gai_process", "id", new QFilter[]{new QFilter("number", "=", "er_process_flight_booking")});
        if (query != null && !query.isEmpty()) {
            return query.get(0).getLong("id");
        }
        return 2235539405983258624L;
    }

    @Override
    public Map<String, Object> prepareInvokeGaiParams( Map<String, Object> params ) {
        //作为公共方法
        if (params.get("invokeGaiParams")==null){
            Map<String, Object> invokeGaiParams = new HashMap<>();
            params.put("invokeGaiParams",invokeGaiParams);
        }

        // Direction defaults to outbound. Only an agentNumber equal to the return booking code
        // selects the return direction, and the chosen booking code is then written back.
        AgentNumberEnum agentNumber = AgentNumberEnum.FLIGHTGO;

        Map<String,Object> invokeGaiParams = (Map<String,Object>)params.get("invokeGaiParams");
        if (AgentNumberEnum.FLIGHTBACK.getBook().equals(invokeGaiParams.get("agentNumber"))) {
            agentNumber = AgentNumberEnum.FLIGHTBACK;
        }

        invokeGaiParams.put("agentNumber",agentNumber.getBook());

        // params must hold the plan scheme as a DynamicObject under "scheme"; its billid is passed
        // on as a string.
        DynamicObject scheme = (DynamicObject) params.get("scheme");
        invokeGaiParams.put("billId",String.valueOf(scheme.getLong("billid")));

        //获取执行参数
        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry:entryentity){
            // Skips entries of other agents and those whose stored value is blank or the literal
            // text null, so only the chosen direction's search result is used.
            if (!agentNumber.getSearch().equals(entry.getString("agentnumber")) || !StringUtils.isNotBlank(entry.getString("agentvalue_tag")) || "null".equals(entry.getString("agentvalue_tag"))) {
                continue;
            }
            String agentvalue = entry.getString("agentvalue_tag");
            try{
                JSONObject jsonObject = JSON.parseObject(agentvalue);
                JSONObject extra_info = jsonObject.getJSONObject("extra_info");
                //拆包
                jsonObject.putAll(extra_info);
                invokeGaiParams.put("flightInfo",jsonObject.toJSONString());
                break;
            }catch (Exception e){
                logger.info("FlightBookAgent invokeAgentService error",e);
            }
        }

        params.put("invokeGaiParams",invokeGaiParams);
        return super.prepareInvokeGaiParams(params);
    }

    @Override
    public JSONObject formatAgentValue( Map<String, Object> result ) {

        JSONObject errjson = new JSONObject();
        // A null result gives errorMsg "null", and a non-zero errCode gives the reply's errMsg.
        if (result== null || !"0".equals(result.get("errCode"))) {
           errjson.put("errorMsg", result==null?"null":result.get("errMsg"));
            return errjson;
        }

        Map<String, Object> data = (Map<String, Object>) result.getOrDefault("data",new HashMap<>());
        String flightStr = (String) data.getOrDefault("flightInfo","");
        //应用程序错误信息
        String errorMsg = (String) data.getOrDefault("errorMsg","");
        String errorCode = (String) data.getOrDefault("errorCode","");

        // A blank flightInfo passes on the data's own errorMsg and errorCode, each empty when
        // absent.
        if (StringUtils.isBlank(flightStr)) {
            errjson.put("errorMsg", errorMsg);
            errjson.put("errorCode", errorCode);
            return errjson;
        }

        // Cleaning can leave nothing; that case and unparsable JSON both return the localized
        // message asking the user to contact the administrator.
        flightStr = ErAIUtils.cleanPromptOutput(flightStr);
        if (StringUtils.isBlank(flightStr)) {
            logger.info("航班下单失败，flightInfo为空");
            errjson.put("errorMsg", ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
            return errjson;
        }
        try {
            JSONObject flight = JSON.parseObject(flightStr);
            return flight;
        } catch (Exception e) {
            logger.info("解析航班信息失败：",e);
            errjson.put("errorMsg", ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
            return errjson;
        }

    }
}
