/*
 * Outbound HTTP with retries: each call is tried up to three times (see HttpServiceHelper for
 * bodies, the outbound base address and errors); the last failure is thrown as KDBizException.
 */
package kd.fi.er.business.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HttpRetryServiceHelper {

    private static final Log log = LogFactory.getLog(HttpRetryServiceHelper.class);
    private static final int TRIES = 3;

    /** POSTs the JSON text and returns the answer's body. */
    public static String PostData(String url, String json) {
        return retry(url, () -> HttpServiceHelper.send("POST", url, json, HttpServiceHelper.JSON_TYPE, null,
                HttpServiceHelper.DEFAULT_TIMEOUT));
    }

    public static String httpPost(String url, JSONObject json) {
        return PostData(url, json == null ? "{}" : json.toJSONString());
    }

    /** POSTs the parameters (a map as form fields, anything else as JSON); the answer as a map. */
    public static Map<String, Object> httpPost(String url, Object params, int timeout) {
        String body = HttpServiceHelper.body(params);
        String type = HttpServiceHelper.contentType(params);
        return HttpServiceHelper.toMap(retry(url, () -> HttpServiceHelper.send("POST", url, body, type, null, timeout)));
    }

    /** POST with the given Authorization header (a "Basic ..." value). */
    public static String httpPostBasic(String url, Object params, String authorization) {
        return postWithAuth(url, params, authorization);
    }

    /** POST with the given Authorization header (a "Bearer ..." value). */
    public static String httpPostBearer(String url, Object params, String authorization) {
        return postWithAuth(url, params, authorization);
    }

    /**
     * GETs the URL with the parameters as query string and parses the JSON answer into the class;
     * its nested objects come as HashMap and its arrays as ArrayList, the types callers cast them to.
     */
    public static <T> T doGet(String url, Map<String, Object> params, Class<T> cls) {
        String query = HttpServiceHelper.formBody(params);
        String full = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        String response = retry(url, () -> HttpServiceHelper.send("GET", full, null, null, null, HttpServiceHelper.DEFAULT_TIMEOUT));
        return response == null || response.isEmpty() ? null
                : JSON.toJavaObject(new JSONObject((Map<String, Object>) plain(JSON.parseObject(response))), cls);
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }

    private static String postWithAuth(String url, Object params, String authorization) {
        String body = HttpServiceHelper.body(params);
        String type = HttpServiceHelper.contentType(params);
        return retry(url, () -> HttpServiceHelper.send("POST", url, body, type, authorization, HttpServiceHelper.DEFAULT_TIMEOUT));
    }

    private static String retry(String url, Supplier<String> call) {
        KDBizException last = null;
        for (int i = 1; i <= TRIES; i++) {
            try {
                return call.get();
            } catch (KDBizException e) {
                last = e;
                log.info("http call to " + url + " failed, try " + i + ": " + e.getMessage());
            }
        }
        throw last;
    }
}
