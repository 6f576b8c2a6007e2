/*
 * Outbound HTTP of the expense app: one attempt per call. JSON bodies go out as
 * application/json, maps as form fields. When the setting "http.outbound.base" (er_stdconfig) is
 * set, every request goes to that base address instead of the scheme, host and port that the URL
 * names (path and query are kept), so runs and tests can answer from a local replacement server.
 * A failed request (no answer or an HTTP status of 400 and above) throws KDBizException.
 */
package kd.fi.er.business.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

public class HttpServiceHelper {

    private static final Log log = LogFactory.getLog(HttpServiceHelper.class);
    static final int DEFAULT_TIMEOUT = 30000;
    static final String JSON_TYPE = "application/json;charset=UTF-8";
    static final String FORM_TYPE = "application/x-www-form-urlencoded;charset=UTF-8";

    /** POSTs the JSON text and returns the answer's body. */
    public static String PostData(String url, String json) {
        return send("POST", url, json, JSON_TYPE, null, DEFAULT_TIMEOUT);
    }

    /** POSTs the parameters as form fields and returns the answer's body. */
    public static String doPost(String url, Map<String, Object> params) {
        return send("POST", url, formBody(params), FORM_TYPE, null, DEFAULT_TIMEOUT);
    }

    /**
     * POSTs the parameters (a map goes as form fields, anything else as JSON) and returns the
     * answer as a map; an answer that is no JSON object comes back under "result".
     */
    public static Map<String, Object> httpPost(String url, Object params, int timeout) {
        return toMap(send("POST", url, body(params), contentType(params), null, timeout));
    }

    static String body(Object params) {
        if (params instanceof Map) {
            return formBody((Map<?, ?>) params);
        }
        if (params instanceof String) {
            return (String) params;
        }
        return params == null ? "" : JSON.toJSONString(params);
    }

    static String contentType(Object params) {
        return params instanceof Map ? FORM_TYPE : JSON_TYPE;
    }

    static String formBody(Map<?, ?> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<?, ?> e : params.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                Object value = e.getValue();
                String text = value instanceof String ? (String) value
                        : (value instanceof Map || value instanceof Iterable ? JSON.toJSONString(value) : String.valueOf(value));
                sb.append(URLEncoder.encode(String.valueOf(e.getKey()), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(text, StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    static Map<String, Object> toMap(String response) {
        Object parsed = null;
        try {
            parsed = StringUtils.isBlank(response) ? null : JSON.parse(response);
        } catch (RuntimeException e) {
            log.info("http response is no JSON: " + e.getMessage());
        }
        if (parsed instanceof JSONObject) {
            return (JSONObject) parsed;
        }
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put("result", parsed == null ? response : parsed);
        return result;
    }

    /** GETs the URL and returns the answer's body as bytes (a file). */
    public static byte[] download(String url) {
        return send("GET", url, null, null, null, DEFAULT_TIMEOUT, HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Sends one request; method is GET or POST, auth (may be null) the Authorization header. */
    static String send(String method, String url, String body, String contentType, String auth, int timeoutMillis) {
        return send(method, url, body, contentType, auth, timeoutMillis, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private static <T> T send(String method, String url, String body, String contentType, String auth, int timeoutMillis,
            HttpResponse.BodyHandler<T> handler) {
        if (StringUtils.isBlank(url)) {
            throw new KDBizException("http request without url");
        }
        URI uri = target(url);
        int timeout = timeoutMillis > 0 ? timeoutMillis : DEFAULT_TIMEOUT;
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(Duration.ofMillis(timeout));
        if (auth != null) {
            builder.header("Authorization", auth);
        }
        if ("GET".equals(method)) {
            builder.GET();
        } else {
            builder.header("Content-Type", contentType);
            builder.POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body, StandardCharsets.UTF_8));
        }
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeout)).build();
        try {
            HttpResponse<T> response = client.send(builder.build(), handler);
            if (response.statusCode() >= 400) {
                throw new KDBizException("http " + method + " " + uri + " answered " + response.statusCode() + ": " + response.body());
            }
            return response.body();
        } catch (IOException e) {
            throw new KDBizException("http " + method + " " + uri + " failed: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException("http " + method + " " + uri + " interrupted");
        }
    }

    /** The URL with the configured outbound base put in place of its scheme, host and port. */
    static URI target(String url) {
        URI uri = URI.create(url.trim());
        String base = ErStdConfig.get("http.outbound.base");
        if (StringUtils.isBlank(base)) {
            return uri;
        }
        String rest = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            rest = rest + "?" + uri.getRawQuery();
        }
        return URI.create(StringUtils.removeEnd(base.trim(), "/") + rest);
    }
}
