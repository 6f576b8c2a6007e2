/*
 * Searches a hotel through the hotel search process.
 */
package kd.fi.er.business.ai.agent.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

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
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Searches a hotel through the hotel search process: the request comes from the bill or the
 * intention and the hotel tag of the scheme; the answer's hotelInfo becomes the hotel card, whose
 * extra_info keeps every returned field for the booking agent.
 */
public class HotelSearchAgent extends AbstractAgentService {

    /**
     * Logs the cases where a request or an answer is dropped, so they can be traced without an
     * exception reaching the caller.
     */
    private static final Log logger = LogFactory.getLog(HotelSearchAgent.class);

    @Override
    public ThinkingStep getThinkingStep() {
        // Each of the three texts is loaded through ResManager by its own resource key, so the
        // step is shown in the user's language.
        return new ThinkingStep(ResManager.loadKDString("筛选合适的酒店信息...", "er_ai_text_12", "fi-er-business"),
                ResManager.loadKDString("酒店预订", "er_ai_text_15", "fi-er-business"),
                ResManager.loadKDString("筛选酒店", "er_ai_text_13", "fi-er-business"));
    }

    @Override
    public Long getSKillId() {
        // Looks up the gai_process numbered er_process_hotel_search; if several rows match only
        // the first id is used, and with none the result is null.
        QFilter filter = new QFilter("number", "=", "er_process_hotel_search");
        DynamicObjectCollection query = QueryServiceHelper.query("gai_process", "id", new QFilter[]{filter});
        if (query != null && !query.isEmpty()) {
            return query.get(0).getLong("id");
        }
        return null;
    }

    @Override
    public Map<String, Object> prepareInvokeGaiParams(Map<String, Object> params) {
        Map<String, Object> invokeGaiParams = new HashMap<>();
        // The map goes into params before it is filled, so every entry added below is already
        // visible in params when super.prepareInvokeGaiParams reads it.
        params.put("invokeGaiParams", invokeGaiParams);
        Object intention = params.get("intention");
        // Without intention text the bill alone carries the request: a missing or zero key stops
        // here with an empty map, while the case further down returns null.
        if (intention == null || StringUtils.isBlank(intention.toString())) {
            Long billId = ErCommonUtils.getPk(params.get("bill"));
            if (billId == null || billId == 0L) {
                logger.info("HotelSearchAgent billId is null");
                return Collections.emptyMap();
            }
            // When an intention is given, billId is not sent even if params holds a bill.
            invokeGaiParams.put("billId", billId.toString());
        }
        invokeGaiParams.put("agentNumber", AgentNumberEnum.HOTEL.getSearch());
        invokeGaiParams.put("intention", intention);
        DynamicObject scheme = (DynamicObject) params.get("scheme");
        if (scheme != null) {
            // Only entries whose agentnumber is the hotel search number are read, and a blank tag
            // or the text "null" is skipped. The first tag that parses as JSON is re-serialized
            // into hotelInfo and ends the loop; a tag that fails to parse is logged and the next
            // entry is tried.
            for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
                String tag = entry.getString("agentvalue_tag");
                if (AgentNumberEnum.HOTEL.getSearch().equals(entry.getString("agentnumber"))
                        && StringUtils.isNotBlank(tag) && !"null".equals(tag)) {
                    try {
                        invokeGaiParams.put("hotelInfo", JSON.parseObject(tag).toJSONString());
                        break;
                    } catch (Exception e) {
                        logger.info("HotelSearchAgent hotel tag does not parse", e);
                    }
                }
            }
        }
        // With an intention, a hotel tag is required: for example, an intention with no parsable
        // tag returns null and nothing is invoked. Without an intention a missing tag is allowed,
        // since billId carries the request.
        if (invokeGaiParams.get("hotelInfo") == null && intention != null && StringUtils.isNotBlank(intention.toString())) {
            logger.info("HotelSearchAgent hotelInfo is null, intention:{}", intention);
            return null;
        }
        return super.prepareInvokeGaiParams(params);
    }

    @Override
    public JSONObject formatAgentValue(Map<String, Object> result) {
        String hotelStr = null;
        // Only the string "0" as errCode counts as success; a missing data entry becomes an empty
        // map, so hotelStr stays null and the method returns null.
        if (result != null && "0".equals(result.get("errCode"))) {
            Map<String, Object> data = (Map<String, Object>) result.getOrDefault("data", new HashMap<>());
            hotelStr = (String) data.get("hotelInfo");
        }
        if (StringUtils.isBlank(hotelStr)) {
            return null;
        }
        // The cleaned text can be blank even when the raw text was not, so it is checked again
        // before parsing.
        hotelStr = ErAIUtils.cleanPromptOutput(hotelStr);
        if (StringUtils.isBlank(hotelStr)) {
            logger.info("HotelSearchAgent hotelInfo is empty");
            return null;
        }
        try {
            JSONObject hotelInfo = JSON.parseObject(hotelStr);
            JSONObject hotel = new JSONObject();
            // Card keys are renamed from the answer's keys, e.g. hotel_name to name and room_name
            // to room; a missing key leaves that card field null.
            hotel.put("name", hotelInfo.getString("hotel_name"));
            hotel.put("address", hotelInfo.getString("address"));
            hotel.put("star", hotelInfo.getString("star"));
            hotel.put("room", hotelInfo.getString("room_name"));
            hotel.put("checkindate", hotelInfo.getString("checkin_date"));
            hotel.put("checkoutdate", hotelInfo.getString("checkout_date"));
            hotel.put("city", hotelInfo.getString("city_name"));
            hotel.put("icon", hotelInfo.getString("icon"));
            String sign = "";
            // The currency sign comes from the bd_currency row with id 1, read through the cache;
            // without that row or its sign the price has no prefix.
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                    new QFilter[]{new QFilter("id", "=", 1L)});
            if (currency != null && currency.get("sign") != null) {
                sign = currency.getString("sign");
            }
            // Price is set only when total_amount is present: it is rounded to two places half up
            // (385.456 becomes 385.46), formatted by TripBoardsUtil.formatDecimal and prefixed
            // with the sign.
            if (hotelInfo.getBigDecimal("total_amount") != null) {
                hotel.put("price", sign + TripBoardsUtil.formatDecimal(
                        hotelInfo.getBigDecimal("total_amount").setScale(2, RoundingMode.HALF_UP)));
            }
            // The whole parsed answer is kept, so fields not copied onto the card stay available.
            hotel.put("extra_info", hotelInfo);
            return hotel;
        } catch (Exception e) {
            logger.info("HotelSearchAgent hotelInfo does not parse", e);
            return null;
        }
    }
}
