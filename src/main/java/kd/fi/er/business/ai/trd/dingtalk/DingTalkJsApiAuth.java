/*
 * Produces the signed parameters a DingTalk page needs for JSAPI authorisation. getConfig reads
 * one enabled bos_dingding_config record, filtered by the agent id from er.ai.dingtalk when that
 * setting is present. It then makes two HTTP calls: one exchanges the app key and secret for an
 * access token, and the other exchanges that token for a jsapi ticket. The ticket is signed with
 * SHA-1 together with a fresh nonce, a timestamp in seconds and the configured host. Nothing is
 * cached, so each getConfig call repeats both requests through a shared HTTP client.
 */
package kd.fi.er.business.ai.trd.dingtalk;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class DingTalkJsApiAuth {

    private static final Log log = LogFactory.getLog(DingTalkJsApiAuth.class);

    // 常量定义
    private static final String DINGDING_CONFIG = "bos_dingding_config";
    /**
     * These fields must match the ones read in getConfig.
     */
    private static final String SELECT_FIELDS = "corpid,agentid,appkey,appsecret,host";
    private static final String ACCESS_TOKEN_URL = "https://oapi.dingtalk.com/gettoken?appkey=%s&appsecret=%s";
    private static final String JSAPI_TICKET_URL = "https://oapi.dingtalk.com/get_jsapi_ticket?access_token=%s";
    private static final String CHARSET = "UTF-8";
    /**
     * Both timeouts are in milliseconds and apply to every request from the shared client.
     */
    private static final int CONNECT_TIMEOUT = 5000; // 5秒
    private static final int SOCKET_TIMEOUT = 10000; // 10秒


    /**
     * Returns null when no enabled config record matches. HTTP failures propagate as IOException.
     */
    public static Map<String,String> getConfig() throws IOException {
        DynamicObject ddConfig = null;
        String agentId = ErStdConfig.get("er.ai.dingtalk");
        QFilter enableQFilter = new QFilter("enable", "=", "1");

        // With no agent id configured, queryOne returns one enabled record out of possibly
        // several.
        if (StringUtils.isNotEmpty(agentId)) {
            // 按应用号过滤
            ddConfig = QueryServiceHelper.queryOne(DINGDING_CONFIG, SELECT_FIELDS,
                    new QFilter[]{enableQFilter, new QFilter("agentid", "=", agentId)});
        } else {
            // 使用默认配置（仅按启用状态过滤）
            ddConfig = QueryServiceHelper.queryOne(DINGDING_CONFIG, SELECT_FIELDS,
                    new QFilter[]{enableQFilter});
        }
        if (ddConfig != null) {
                    DingConfigBean config = new DingConfigBean();
                    config.setHost(ddConfig.getString("host"));
                    config.setAppKey(ddConfig.getString("appkey"));
                    config.setAppSecret(ddConfig.getString("appsecret"));
                    config.setCorpId(ddConfig.getString("corpid"));
                    config.setAgentid(ddConfig.getString("agentid"));
                    // The logged text comes from DingConfigBean.toString, which leaves out
                    // appSecret.
                    log.info("ddConfig:"+config);
                    return getAuthInfo(config);
                }

        log.info("ddConfig is null");
        return null;
    }

    /**
     * Carries the config fields from the query result to the token request and the signing step.
     */
    private static class DingConfigBean {
        private String corpId;
        private String appKey;
        private String appSecret;
        private String host;
        private String agentid;

        public DingConfigBean() {
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setAgentid(String agentid) {
            this.agentid = agentid;
        }

        public void setCorpId(String corpId) {
            this.corpId = corpId;
        }

        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }

        public void setAppSecret(String appSecret) {
            this.appSecret = appSecret;
        }

        public String getAppKey() {
            return appKey;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public String getCorpId() {
            return corpId;
        }

        public String getHost() {
            return host;
        }

        public String getAgentid() {
            return agentid;
        }


        @Override
        public String toString() {
            return "DingConfigBean{" +
                    "agentid='" + agentid + '\'' +
                    ", host='" + host + '\'' +
                    ", appKey='" + appKey + '\'' +
                    ", corpId='" + corpId + '\'' +
                    '}';
        }
    }

    /**
     * 获取 access_token
     */
    private static String getAccessToken(DingConfigBean config) throws IOException {
        // The key and secret are URL-encoded so that reserved characters survive in the query
        // string.
        String url = String.format(ACCESS_TOKEN_URL,
                URLEncoder.encode(config.getAppKey(), StandardCharsets.UTF_8.toString()),
                URLEncoder.encode(config.getAppSecret(), StandardCharsets.UTF_8.toString()));
        String result = doGet(url);
        // Returns null if the response has no access_token. getJsapiTicket then cannot encode that
        // null and throws NullPointerException.
        return JSON.parseObject(result).getString("access_token");
    }

    /**
     * 获取 jsapi_ticket
     */
    private static String getJsapiTicket(String accessToken) throws IOException {
        String url = String.format(JSAPI_TICKET_URL,
                URLEncoder.encode(accessToken, StandardCharsets.UTF_8.toString()));
        String result = doGet(url);
        return JSON.parseObject(result).getString("ticket");
    }

    /**
     * 生成签名
     */
    private static Map<String, String> sign(String ticket, String nonceStr, long timeStamp,
                                            DingConfigBean config) {
        // The fields are joined in alphabetical key order with raw, unencoded values. The signed
        // url is the configured host, so the signature applies to that URL.
        String plain = "jsapi_ticket=" + ticket +
                "&noncestr=" + nonceStr +
                "&timestamp=" + timeStamp +
                "&url=" + config.getHost();

        // Lowercase hexadecimal SHA-1, 40 characters long.
        String signature = DigestUtils.sha1Hex(plain);

        // Returns the signature together with every input the client must repeat when it calls the
        // DingTalk config, with timeStamp as a string.
        Map<String, String> result = new HashMap<>();
        result.put("url", config.getHost());
        result.put("nonceStr", nonceStr);
        result.put("timeStamp", String.valueOf(timeStamp));
        result.put("corpId", config.getCorpId());
        result.put("signature", signature);
        result.put("agentid", config.getAgentid());
        return result;
    }

    /**
     * HTTP GET 请求
     */

    private static final CloseableHttpClient httpClient = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(CONNECT_TIMEOUT)
                    .setSocketTimeout(SOCKET_TIMEOUT)
                    .build())
            .build();

    /**
     * Uses the static client shared by all calls. The client is never closed here.
     */
    private static String doGet(String url) throws IOException {
        // The body is read completely inside the try block, because closing the response releases
        // the connection.
        try (CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
            HttpEntity entity = response.getEntity();
            // 使用常量指定编码
            return EntityUtils.toString(entity, CHARSET);
        } catch (IOException e) {
            // IOException passes through unchanged, and every other exception is wrapped, so
            // callers only have to handle IOException.
            throw e;
        } catch (Exception e) {
            // 处理其他异常
            throw new IOException("An error occurred during the HTTP request.", e);
        }
    }

    private static String generateNonceStr() {
        // Removing the hyphens from a UUID leaves 32 hex digits. The first 16 are kept, which
        // gives 16 lowercase hex characters.
        return UUID.randomUUID().toString()
                .replaceAll("-", "")
                .substring(0, 16);
    }


    /**
     * The token must be fetched first because the ticket request needs it. The nonce and timestamp
     * are created after both network calls. For example, 12345678 ms becomes a timestamp of 12345
     * s.
     */
    private static Map<String, String> getAuthInfo(DingConfigBean config) throws IOException {
        // 获取访问令牌
        final String accessToken = getAccessToken(config);
        // 获取JSAPI票据
        final String jsapiTicket = getJsapiTicket(accessToken);
        // 生成随机字符串
        final String nonceStr = generateNonceStr();
        // 获取当前时间戳
        final long timeStamp = System.currentTimeMillis() / 1000;
        // 生成签名信息
        return sign(jsapiTicket, nonceStr, timeStamp, config);
    }

}
