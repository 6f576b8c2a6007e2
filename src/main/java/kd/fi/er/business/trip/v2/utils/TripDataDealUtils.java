/*
 * Reads one value of supplier JSON: the text under the key converted (e.g. BigDecimal::new,
 * String::new), or the default when the key is missing, blank or not convertible.
 */
package kd.fi.er.business.trip.v2.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.function.Function;

public class TripDataDealUtils {

    private TripDataDealUtils() {
    }

    public static <T> T getValue(JSONObject json, String key, T defaultValue, Function<String, T> convert) {
        String text = json == null ? null : json.getString(key);
        if (text == null || text.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return convert.apply(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
