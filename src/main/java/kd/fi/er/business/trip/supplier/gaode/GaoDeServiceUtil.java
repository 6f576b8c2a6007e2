/*
 * Request helpers shared by the travel suppliers that take signed form posts.
 */
package kd.fi.er.business.trip.supplier.gaode;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Request helpers shared by the travel suppliers that take signed form posts.
 */
public class GaoDeServiceUtil {

    private GaoDeServiceUtil() {
    }

    /**
     * Signs the parameters: the non-empty values other than sign, sorted by name and joined as
     * name=value pairs with "&", followed by the key; the result is the upper-case MD5 hex.
     */
    public static String genSign(Map<String, Object> params, String signKey) {
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder content = new StringBuilder();
        for (String key : keys) {
            Object value = params.get(key);
            if ("sign".equals(key) || value == null || value.toString().isEmpty()) {
                continue;
            }
            content.append(key).append('=').append(valueText(value)).append('&');
        }
        content.append("key=").append(signKey == null ? "" : signKey);
        return DigestUtils.md5Hex(content.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    /**
     * Turns the outgoing object (a map, a JSON object or its text) into form fields: plain values
     * stay as text and nested objects become their JSON text.
     */
    public static Map<String, Object> getPostParams(Object o) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (o == null) {
            return result;
        }
        Map<?, ?> source = o instanceof Map ? (Map<?, ?>) o : JSON.parseObject(o.toString());
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            if (entry.getValue() != null) {
                result.put(String.valueOf(entry.getKey()), valueText(entry.getValue()));
            }
        }
        return result;
    }

    private static String valueText(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                ? value.toString() : JSON.toJSONString(value);
    }
}
