/*
 * Runs the hotel booking steps (list search, detail, pre-booking check, save, submit) against one
 * external service. Each step works the same way. It merges caller data into the shared params
 * map, then asks DtripDistributionUtils.getFieldMapResult for the response under a step key such
 * as "D_HotelCheck". If the response has no errorMsg, it hands the response to a step-specific
 * clean method. Failures come back as an "errorMsg" entry rather than an exception, except when
 * the detail step fails to parse its hotel JSON. Params is mutated in place, so keys added by one
 * merge are visible to every later call in the same step.
 */
package kd.fi.er.business.ai.cosmic.action.trip.server.didi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.ai.cosmic.action.trip.AbstractHotelService;
import kd.fi.er.business.trip.v2.server.dtrip.utils.DtripDistributionUtils;
import kd.fi.er.business.utils.ErAIUtils;

import org.apache.commons.lang3.StringUtils;

public class DtripHotelHandler extends AbstractHotelService {
    @Override
    protected Map<String, Object> searchHotelList(Map<String, Object> params) {
        Map<String, Object> returnParams = new HashMap<>();
        // Runs before the request so that fields taken from the AI output are already in params; a
        // blank prompt_output leaves params unchanged.
        generateHotelParams(params, returnParams);
        // The raw search response is kept separate from returnParams. Only the cleaned list is
        // returned, under "info"; a failed response is returned as is.
        Map<String, Object> dHotelSearchList = DtripDistributionUtils.getFieldMapResult(params, "D_HotelSearchList");
        if (null != dHotelSearchList.get("errorMsg")) {
            return dHotelSearchList;
        }
        List<JSONObject> hotelInfo = DtripDistributionUtils.cleanHotelSearch(dHotelSearchList);
        returnParams.put("info", hotelInfo);
        return returnParams;
    }

    @Override
    protected Map<String, Object> searchHotelDetail(Map<String, Object> params) {
        Map<String, Object> returnParams = new HashMap<>();
        // Accepts either "recommendHotel" or, when that is absent, "hotelInfo". The first non-null
        // one must be a JSON string carrying hotel_id.
        Object o = params.get("recommendHotel");
        if (o == null) {
            o = params.get("hotelInfo");
        }
        // A whitespace-only value is rejected the same way as a missing one.
        if (o == null || o.toString().trim().isEmpty()) {
            returnParams.put("errorMsg", "recommendHotel is null");
            return returnParams;
        }
        try {
            // A non-String value fails the cast, and malformed JSON fails the parse. Both are
            // caught below and rethrown unchecked, so they escape as exceptions, not as errorMsg.
            JSONObject jsonObject = JSONObject.parseObject((String) o);
            if (!StringUtils.isNotBlank(jsonObject.getString("hotel_id"))) {
                returnParams.put("errorMsg", "hotel_id is null");
                return returnParams;
            }
            // Written before generateHotelParams runs, so an AI output that also contains
            // didi_hotel_id would overwrite this value.
            params.put("didi_hotel_id", jsonObject.getString("hotel_id"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        generateHotelParams(params, returnParams);
        // The map built above is discarded and replaced by the service response for this step.
        returnParams = DtripDistributionUtils.getFieldMapResult(params, "D_HotelSearchDetail");
        if (null != returnParams.get("errorMsg")) {
            return returnParams;
        }
        // 原推荐酒店信息
        returnParams.put("recommendHotel", params.get("recommendHotel"));
        DtripDistributionUtils.cleanHotelDetail(returnParams, params);
        return returnParams;
    }
    /**
     * 预订检查
     *
     * @param params
     * @return
     */
    @Override
    protected Map<String, Object> checkHotelOrder(Map<String, Object> params) {
        Map<String, Object> returnParams = new HashMap<>();
        Object o = params.get("hotelInfo");
        if (o == null) {
            returnParams.put("errorMsg", "hotelInfo is null");
            return returnParams;
        }
        // hotelInfo must be a JSON object string. Its top-level keys overwrite any params entries
        // with the same name before the check request is built.
        Map<String, Object> hotelMap = JSONObject.parseObject((String) o, Map.class);
        params.putAll(hotelMap);
        returnParams = DtripDistributionUtils.getFieldMapResult(params, "D_HotelCheck");
        // 4、预定检查
        if (null != returnParams.get("errorMsg")) {
            return returnParams;
        }
        DtripDistributionUtils.cleanHotelCheck(returnParams, params);
        return returnParams;
    }
    @Override
    protected Map<String, Object> saveHotelOrder(Map<String, Object> params) {
        Map<String, Object> returnParams = new HashMap<>();
        Object o = params.get("hotelInfo");
        if (o == null) {
            returnParams.put("errorMsg", "hotelInfo is null");
            return returnParams;
        }
        // Same merge as the check step, so fields returned by earlier steps can be passed back in
        // as hotelInfo.
        Map<String, Object> hotelMap = JSONObject.parseObject((String) o, Map.class);
        params.putAll(hotelMap);
        returnParams = DtripDistributionUtils.getFieldMapResult(params, "D_HotelSave");
        // 6、保存订单
        if (null != returnParams.get("errorMsg")) {
            return returnParams;
        }
        DtripDistributionUtils.cleanHotelSave(returnParams, params);
        return returnParams;
    }
    @Override
    protected Map<String, Object> submitHotelOrder(Map<String, Object> params) {
        Map<String, Object> returnParams = new HashMap<>();
        Object o = params.get("hotelInfo");
        if (o == null) {
            returnParams.put("errorMsg", "hotelInfo is null");
            return returnParams;
        }
        Map<String, Object> hotelMap = JSONObject.parseObject((String) o, Map.class);
        params.putAll(hotelMap);
        returnParams = DtripDistributionUtils.getFieldMapResult(params, "D_HotelSubmit");
        // 5、提交订单
        if (null != returnParams.get("errorMsg")) {
            return returnParams;
        }
        DtripDistributionUtils.cleanHotelSubmit(returnParams, params);
        return returnParams;
    }

    /**
     * Copies every top-level field of the AI result into params. Existing keys are overwritten,
     * and nested objects are stored as parsed JSON values. Only params is written here;
     * returnParams is left untouched.
     */
    private void generateHotelParams(Map<String, Object> params, Map<String, Object> returnParams) {
        // 解析参数
        // 1.解析AI处理结果
        String prompt_output = (String) params.get("prompt_output");
        if (StringUtils.isBlank(prompt_output)) return;
        // The raw prompt output is cleaned by ErAIUtils before parsing; the parse expects a JSON
        // object.
        String cleanPromptOutput = ErAIUtils.cleanPromptOutput(prompt_output);
        JSONObject hotelInfo = JSON.parseObject(cleanPromptOutput);
        for (Map.Entry<String, Object> entry : hotelInfo.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            params.put(key, value);
        }
    }

    @Override
    public Map<String, Object> payHotelOrder(Map<String, Object> params) {
        // The immutable empty map means no payment step exists here, and callers cannot add
        // entries to it.
        return Collections.emptyMap();
    }

}
