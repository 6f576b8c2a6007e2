/*
 * Signs a request for the QICHENG supplier: the request's "sign" value is the signing key; it is
 * replaced by the MD5 (upper case) of the other non-empty parameters sorted by name as
 * "k=v&...", followed by the key. Nested objects are signed as their JSON text.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.fi.er.business.servicehelper.CommonServiceHelper;

public class QTripUtil {

    private QTripUtil() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> processRequestParams(Object request) {
        Map<String, Object> params = new LinkedHashMap<>(
                request instanceof String ? JSON.parseObject((String) request) : (Map<String, Object>) JSON.toJSON(request));
        Object key = params.remove("sign");
        Map<String, Object> sorted = new TreeMap<>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() != null && !e.getValue().toString().isEmpty()) {
                sorted.put(e.getKey(), e.getValue());
            }
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> e : sorted.entrySet()) {
            Object value = e.getValue();
            text.append(e.getKey()).append('=')
                    .append(value instanceof Map || value instanceof Iterable ? JSON.toJSONString(value) : value).append('&');
        }
        text.append(key == null ? "" : key);
        params.put("sign", CommonServiceHelper.getMD5(text.toString()).toUpperCase());
        return params;
    }
}
