/*
 * Prepares the outbound flight search call to the GAI process and turns its answer into a flight
 * card. The base class runs execute, while this class supplies the process id, the thinking step
 * texts, the request parameters and the result mapping. prepareInvokeGaiParams fills the
 * invokeGaiParams map held in params, taking the date and cities from the first usable scheme
 * entry. formatAgentValue then maps the returned flightInfo JSON onto card fields. The billId
 * field is written during parameter preparation and read again later in the same call.
 */
package kd.fi.er.business.ai.agent.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class FlightGoSearchAgent extends AbstractAgentService {


    private static final Log logger = LogFactory.getLog(FlightGoSearchAgent.class);
    /**
     * Read from the bill only when no intention is given; when non-null it is sent to the process
     * as a string.
     */
    protected Long billId;



    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        logger.info("FlightGoSearchAgent execute this{}",this.getClass());
        return super.execute(params);
    }

    @Override
    public ThinkingStep getThinkingStep() {
        return new ThinkingStep(ResManager.loadKDString("筛选合适的去程机票信息...", "er_ai_text_06", "fi-er-business"),
                ResManager.loadKDString("去程机票预订", "er_ai_text_07", "fi-er-business"), ResManager.loadKDString("筛选机票", "er_ai_text_08", "fi-er-business"));

    }

    @Override
    public Long getSKillId() {
        // Looks up the search process by its number and uses the first id found; the fixed id
        // below is returned when no row matches.
        QFilter filter = new QFilter("number", "=", "er_process_flight_search");
        DynamicObjectCollection query = QueryServiceHelper.query("gai_process", "id", new QFilter[] { filter });
        if (query != null && !query.isEmpty()) {
            return  query.get(0).getLong("id");
        }
        return 2184046114418840576L;
    }




    @Override
    public Map<String, Object> prepareInvokeGaiParams(Map<String, Object> params) {

        // The map is created only when the caller has not supplied one, so an agentNumber the
        // caller preset is kept and can be checked below.
        if(params.get("invokeGaiParams") == null){
            Map<String, Object> invokeGaiParams = new HashMap<>();
            params.put("invokeGaiParams", invokeGaiParams);
        }
        // userInput is always overwritten with "time", whatever the caller passed.
        params.put("userInput", "time");
        if(params.get("intention") == null || StringUtils.isBlank((String) params.get("intention")) ){
            //这里判断单一场景下的参数获取
            billId = ErCommonUtils.getPk(params.get("bill"));
            // Without an intention the request depends on the bill, so a missing or zero primary
            // key stops preparation with an empty map and no process call.
            if (billId == null || billId == 0L) {
                logger.info("PlaneSearchAgent excute billId is null");
                return Collections.emptyMap();
            }
        }
        String agentNumber = AgentNumberEnum.FLIGHTGO.getSearch();
        Map<String, Object> invokeGaiParams = (Map)params.get("invokeGaiParams");
        // The same class serves the return leg: if the caller preset the FLIGHTBACK search number,
        // scheme entries for that number are read instead of the outbound ones.
        if(AgentNumberEnum.FLIGHTBACK.getSearch().equals(invokeGaiParams.get("agentNumber"))){
            agentNumber = AgentNumberEnum.FLIGHTBACK.getSearch();
        }
        invokeGaiParams.put("agentNumber",agentNumber);

        if(billId != null){
            invokeGaiParams.put("billId",billId.toString());
        }

        invokeGaiParams.put("intention",params.get("intention"));
        DynamicObject scheme = (DynamicObject)params.get("scheme");
        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            // Takes the first entry for the chosen agent number whose tag is neither blank nor the
            // literal text "null"; an entry whose JSON fails to parse is logged and skipped, and
            // the loop stops after the first one that parses.
            if( agentNumber.equals(entry.getString("agentnumber")) && StringUtils.isNotBlank(entry.getString("agentvalue_tag")) && !"null".equals(entry.getString("agentvalue_tag"))){
                String agentvalue = entry.getString("agentvalue_tag");
                // agentvalue 是json数据，需要解析 date数值
                try {
                    JSONObject jsonObject = JSON.parseObject(agentvalue);
                    String date = jsonObject.getString("date");
                    String fromcity = jsonObject.getString("fromcity");
                    String tocity = jsonObject.getString("tocity");

                    JSONObject flightInfo = new JSONObject();
                    flightInfo.put("date",date);
                    flightInfo.put("from",fromcity);
                    flightInfo.put("to",tocity);
                    // flightInfo is stored as a JSON string with keys date, from and to, copied
                    // from the tag's date, fromcity and tocity.
                    invokeGaiParams.put("flightInfo",flightInfo.toJSONString());
                }catch (Exception e){
                    logger.info("flightGoSearchAgent invokeAgentService error",e);
                    continue;
                }
                break;
            }
        }
        // With an intention but no usable entry the method returns null, unlike the empty map
        // returned for a missing bill.
        if(invokeGaiParams.get("flightInfo") == null &&  StringUtils.isNotBlank((String) params.get("intention"))){
            logger.info("flightGoSearchAgent invokeAgentService flightInfo is null,intention:{}",params.get("intention"));
            return null;
        }
        return super.prepareInvokeGaiParams(params);
    }


    @Override
    public JSONObject formatAgentValue(Map<String, Object> result) {
        String flightStr = null;
        // The flight JSON is read from data.flightInfo when errCode is "0"; otherwise, or if that
        // is blank, a top-level flightInfo is used.
        if(result!= null &&  "0".equals(result.get("errCode"))){
            Map<String, Object> data = (Map<String, Object>)result.getOrDefault("data",new HashMap<>());
            flightStr  = (String)data.get("flightInfo");
        }

        if(StringUtils.isBlank(flightStr)){
            flightStr = result == null ? "" : (String)result.get("flightInfo");
        }

        if(StringUtils.isNotBlank(flightStr)){
            // Cleaning can leave nothing behind, in which case the failure is logged and no card
            // is built.
            flightStr = ErAIUtils.cleanPromptOutput(flightStr);
            if(StringUtils.isBlank(flightStr)){
                logger.info("航班智能体推荐方案保存记录失败，flightInfo为空");
                return null;
            }
            // A missing flight_duration_minutes, total_amount or es_service_fee throws inside this
            // block, so the whole card becomes null rather than partly filled.
            try{
                JSONObject flight = new JSONObject();
                JSONObject flightInfo = JSON.parseObject(flightStr);
                flight.put("begin",covertAirLineInfo("departure_datetime", "departure_airport_name", "departure_terminal", flightInfo));
                flight.put("end", covertAirLineInfo("arrival_datetime", "arrival_airport_name","arrival_terminal",flightInfo));
                flight.put("arrivalLocation", flightInfo.getString("arrival_airport_name"));
                Integer flightDurationMinutes = flightInfo.getInteger("flight_duration_minutes");
                // For 135 minutes this gives 2 and 15, shown as 2h15m; minutes are not
                // zero-padded, so 60 gives 1h0m.
                int hours = flightDurationMinutes / 60;
                int minutes = flightDurationMinutes % 60;
                // 转为  Xh Ym 格式
                flight.put("takeTime", hours + "h" + minutes + "m");
                flight.put("company", flightInfo.getString("airline_simple_name"));
                List<String> types = new ArrayList<>(8);
                if(StringUtils.isNotBlank(flightInfo.getString("flight_number"))){
                    types.add(flightInfo.getString("flight_number"));
                }
                if(StringUtils.isNotBlank(flightInfo.getString("air_equip_type"))){
                    types.add(flightInfo.getString("air_equip_type"));
                }
                if(StringUtils.isNotBlank(flightInfo.getString("cabin_name"))){
                    types.add(flightInfo.getString("cabin_name"));
                }
                flight.put("type", types);
                flight.put("number", flightInfo.getString("flight_number"));
                flight.put("price", flightInfo.getString("total_amount"));
                String departureTime = flightInfo.getString("departure_datetime");
                // The departure time is parsed with the pattern yyyy-MM-dd HH:mm and only its day
                // part is kept.
                flight.put("date", TripCommonUtil.dateStr2DateStr(departureTime, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"));
                flight.put("fromcity", flightInfo.getString("departure_city_name"));
                flight.put("tocity", flightInfo.getString("arrival_city_name"));

                // The currency sign is taken from the cached currency record with id 1; if it is
                // absent the price is shown without a sign.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[] { new QFilter("id", "=",  1L) });
                String sign = "";
                if (null!=dynamicObject&&null!=dynamicObject.get("sign")){
                    sign = dynamicObject.getString("sign");
                }
                // This overwrites the raw price set earlier with the sign followed by the amount
                // rounded half-up to two decimals, so 799.555 becomes 799.56 before formatting.
                flight.put("price", sign+TripBoardsUtil.formatDecimal(flightInfo.getBigDecimal("total_amount").setScale(2, RoundingMode.HALF_UP)));
                flight.put("icon",flightInfo.getString("icon"));

                // 机票卡片参数
                JSONObject extra_info = new JSONObject();
                // total_fee adds the service fee to the ticket amount, for example 20 plus 800
                // gives 820.
                extra_info.put("total_fee",flightInfo.getBigDecimal("es_service_fee").add(flightInfo.getBigDecimal("total_amount")));
                extra_info.put("departure_airport_code",flightInfo.getString("departure_airport_code"));
                extra_info.put("arrival_airport_code",flightInfo.getString("arrival_airport_code"));
                extra_info.put("sale_price",flightInfo.getString("sale_price"));
                flight.put("extra_info", extra_info);
                return flight;
            }catch (Exception e){
                logger.info("解析飞机信息失败：", e);
                return null;
            }
        }


        return null;
    }

    /**
     * Builds a begin or end block: time is the first HH:mm found in the time field, and airport
     * joins the airport name and terminal with no separator.
     */
    private JSONObject covertAirLineInfo(String timeField,String airportField,String terminalField,JSONObject flightInfo){
        JSONObject result = new JSONObject();
        Pattern pattern = Pattern.compile("\\d{2}:\\d{2}");
        String departureTime = flightInfo.getString(timeField);
        // A missing time field is replaced by empty text so the matcher can run and yield an empty
        // time.
        if(null == departureTime){
            result.put("time", "");
            departureTime = "";
        }
        Matcher matcher = pattern.matcher(departureTime);
        if(matcher.find()){
            result.put("time", matcher.group());
        } else {
            result.put("time", "");
        }
        result.put("airport", flightInfo.getString(airportField)+StringUtils.defaultString(flightInfo.getString(terminalField)));
        return result;
    }
}
