/*
 * Synchronises the supplier's cities into er_city.
 */
package kd.fi.er.business.trip.service.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * Synchronises the supplier's cities into er_city: process runs the supplier's city mapping
 * (function()), whose data are the supplier's whole answers, and gives the city records found in
 * them as {"data": [...]}, convert matches the supplier cities to the
 * travel cities, saveInfos saves them.
 */
public abstract class AbstractCityInvoke {

    protected abstract String supplier();

    protected abstract String function();

    protected JSONObject process(Map<String, ?> params) throws TripException {
        Map<String, Object> input = params == null ? new HashMap<>() : new HashMap<>(params);
        Object result = TripCommonUtil.invoke(supplier(), function(), null, null, input);
        JSONArray cities = new JSONArray();
        if (result instanceof List) {
            for (Object item : (List<?>) result) {
                if (item instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) item).get("success"))) {
                    Object data = ((Map<?, ?>) item).get("data");
                    collectCities(JSON.toJSON(data), cities);
                }
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("data", cities);
        return answer;
    }

    /** The mapping's data holds whole supplier answers: their city records are the objects that carry name_En. */
    private static void collectCities(Object json, JSONArray cities) {
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("name_En")) {
            cities.add(json);
        } else if (json instanceof Map || json instanceof List) {
            for (Object value : json instanceof Map ? ((Map<?, ?>) json).values() : (List<?>) json) {
                collectCities(value, cities);
            }
        }
    }

    protected Object convert(JSONObject jsonObject) throws TripException {
        JSONArray cities = jsonObject == null ? null : jsonObject.getJSONArray("data");
        if (cities == null || cities.isEmpty()) {
            return null;
        }
        return TripCityUtil.getDynamicObjects(cities);
    }

    protected void saveInfos(Object infos) throws TripException {
        if (infos instanceof List) {
            TripCityUtil.saveTripCityData((List<DynamicObject>) infos);
        }
    }

    /** Fetches, matches and saves the cities; returns the saved city records (or null). */
    public Object execute(Map<String, ?> params) throws TripException {
        Object cities = convert(process(params));
        saveInfos(cities);
        return cities;
    }
}
