/*
 * Prepares the hotel booking call to the GAI process from a hotel chosen earlier by the hotel
 * search agent, and turns the booking answer into the booked hotel JSON or an error object. The
 * base class runs execute, while this class supplies the process id, the thinking texts, the
 * request parameters and the result mapping. prepareInvokeGaiParams reads the search result stored
 * on the scheme entries, and formatAgentValue reports failures through errorMsg and errorCode
 * keys.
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

import org.apache.commons.lang3.StringUtils;

public class HotelBookAgent extends AbstractAgentService{

    private static final Log logger = LogFactory.getLog(HotelBookAgent.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {

        return super.execute(params);
    }

    @Override
    public ThinkingStep getThinkingStep() {
        return new ThinkingStep(
                ResManager.loadKDString("酒店预订中...", "er_ai_text_14", "fi-er-business"),
                ResManager.loadKDString("酒店预订", "er_ai_text_15", "fi-er-business"),
                ResManager.loadKDString("酒店预订", "er_ai_text_15", "fi-er-business"));

    }

    @Override
    public Long getSKillId() {
        // Looks up the booking process by its number; the fixed id below is returned when no row
        // matches.
        QFilter filter = new QFilter("number", "=", "er_process_hotel_booking");
        DynamicObjectCollection query = QueryServiceHelper.query("gai_process", "id", new QFilter[] { filter });
        if (query != null && !query.isEmpty()) {
            return  query.get(0).getLong("id");
        }
        return 2213989399966791680L;
    }

    @Override
    public Map<String, Object> prepareInvokeGaiParams(Map<String, Object> params) {
        // A fresh map replaces any invokeGaiParams the caller put in params, so the bill id always
        // comes from the scheme's billid.
        Map<String, Object> invokeGaiParams = new HashMap<>();
        DynamicObject scheme = (DynamicObject)params.get("scheme");
        invokeGaiParams.put("billId",String.valueOf(scheme.getLong("billid")));
        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
        invokeGaiParams.put("agentNumber",AgentNumberEnum.HOTEL.getBook());
        for (DynamicObject entry : entryentity) {
            // The hotel data comes from the search agent's entry, not the booking one; the first
            // entry that parses is used, and unparsable ones are logged and skipped.
            if( AgentNumberEnum.HOTEL.getSearch().equals(entry.getString("agentnumber")) && StringUtils.isNotBlank(entry.getString("agentvalue_tag")) && !"null".equals(entry.getString("agentvalue_tag"))){
                String agentvalue = entry.getString("agentvalue_tag");
                // agentvalue 是json数据，需要合并其中的 extra_info
                try {
                    JSONObject jsonObject = JSON.parseObject(agentvalue);
                    JSONObject extra_info = jsonObject.getJSONObject("extra_info");
                    // Keys of extra_info are copied onto the top level, overwriting keys of the
                    // same name, so the booking process receives one flat object.
                    jsonObject.putAll(extra_info);
                    invokeGaiParams.put("hotelInfo",jsonObject.toJSONString());
                }catch (Exception e){
                    logger.info("HotelBookAgent invokeAgentService error",e);
                    continue;
                }
                break;
            }
        }
        params.put("invokeGaiParams",invokeGaiParams);
        return super.prepareInvokeGaiParams(params);
    }



    @Override
    public JSONObject formatAgentValue(Map<String, Object> result) {
        JSONObject errjson = new JSONObject();
        // With errCode "0" and a blank hotelInfo, the process's own errorMsg and errorCode are
        // passed on; a hotelInfo that does not parse gets a generic message asking the user to
        // contact the administrator.
        if(result != null && "0".equals(result.get("errCode"))){
            Map<String, Object> data = (Map<String, Object>)result.getOrDefault("data",new HashMap<>());
            String hotelInfoStr = (String)data.getOrDefault("hotelInfo","");
            String errorMsg = (String)data.getOrDefault("errorMsg","");
            String errorCode = (String)data.getOrDefault("errorCode","");
            if(StringUtils.isBlank(hotelInfoStr)){
                errjson.put("errorMsg",errorMsg);
                errjson.put("errorCode",errorCode);
                return errjson;
            } else {
                try {
                    JSONObject hotelInfo = JSON.parseObject(hotelInfoStr);
                    return hotelInfo;
                } catch (Exception e) {
                    logger.info("HotelBookAgent formatAgentValue error",e);
                    errjson.put("errorMsg",ResManager.loadKDString("请联系管理员查看。","APIHelper_12", "fi-er-business"));
                    return errjson;
                }
            }
        }

        // Any other result yields errorMsg taken from errMsg, or empty text when there is no
        // result at all.
        errjson.put("errorMsg",result==null ? "" : result.get("errMsg"));
        return errjson;

    }
}
