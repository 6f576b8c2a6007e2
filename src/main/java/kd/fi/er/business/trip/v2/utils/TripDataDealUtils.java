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
        return convert(json == null ? null : json.get(key), defaultValue, convert);
    }

    /** The value's trimmed text converted, or the default when it is blank or does not convert. */
    public static <T> T convert(Object value, T defaultValue, Function<String, T> convert) {
        String text = value == null ? null : value.toString().trim();
        if (text == null || text.isEmpty()) {
            return defaultValue;
        }
        try {
            return convert.apply(text);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
