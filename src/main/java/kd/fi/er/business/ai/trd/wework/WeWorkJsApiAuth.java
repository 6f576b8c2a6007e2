/*
 * Produces the signed settings a page needs for the WeCom JS-SDK. getConfig reads one enabled row
 * of bos_wxqy_config, optionally narrowed by the er.ai.wework agent id, and passes its host,
 * corpid and corpsecret to getJsSdkConfig. That method reuses a result cached in the "er" AppCache
 * until its stored expiry. Otherwise it chains getAccessToken and getJsApiTicket, each an HTTP GET
 * through sendGetRequest, and signs the ticket with a fresh nonce and timestamp via sha1 and
 * byteToHex. Network and parse failures are logged and surface as null, so callers must handle a
 * null config.
 */
package kd.fi.er.business.ai.trd.wework;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

public class WeWorkJsApiAuth {
    private static final Log log = LogFactory.getLog(WeWorkJsApiAuth.class);
    // 配置字段
    private static final String WXQY_CONFIG = "bos_wxqy_config";
    /**
     * Of these columns only host, corpid and corpsecret are read back from the row below.
     */
    private static final String SELECT_FIELDS = "corpid,agentid,corpsecret,host";


    /**
     * 获取js sdk配置
     */
    public static JSONObject getConfig(String url) throws IOException {
        DynamicObject wxConfig = null;
        // When this setting is non-empty, only the enabled row whose agentid matches it can be
        // used; otherwise the first enabled row queryOne returns is taken.
        String agentId = ErStdConfig.get("er.ai.wework");
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        if (StringUtils.isNotEmpty(agentId)) {
            wxConfig = QueryServiceHelper.queryOne(WXQY_CONFIG, SELECT_FIELDS, new QFilter[]{enableQFilter, new QFilter("agentid", "=", agentId)});
        } else {
            wxConfig = QueryServiceHelper.queryOne(WXQY_CONFIG, SELECT_FIELDS, new QFilter[]{enableQFilter});
        }

        if (wxConfig != null) {
            JSONObject config = getJsSdkConfig(wxConfig.getString("host"), url, wxConfig.getString("corpid"), wxConfig.getString("corpsecret"));
            return config;
        }
        // Reached when no enabled row matches, so the caller gets null.
        log.info("wxConfig is null");
        return null;
    }

    /**
     * 获取 access token。
     *
     * @param corpId 应用的唯一标识
     * @param appSecret Secret 是用于企业应用调用接口的凭证，可在企业微信管理端查看
     * @return 如果成功，返回 access_token；失败时返回 null
     */
    private static String getAccessToken(String corpId, String appSecret) {
        try {
            // 使用 URL 编码, 以确保 corpId 和 appSecret 中不包含特殊字符
            String url = String.format("https://qyapi.weixin.qq.com/cgi-bin/gettoken?corpid=%s&corpsecret=%s",
                    URLEncoder.encode(corpId, "UTF-8"), URLEncoder.encode(appSecret, "UTF-8"));

            String result = sendGetRequest(url);
            JSONObject json = JSONObject.parseObject(result);

            // The response carries access_token only on success; otherwise errmsg is logged and
            // the method falls through to return null.
            if (json.containsKey("access_token")) {
                return json.getString("access_token");
            } else {
                log.error("获取access_token失败：" + json.getString("errmsg"));
            }
        } catch (Exception e) {
            // Any exception while encoding, requesting or reading the JSON is logged and turned
            // into a null return, so getJsApiTicket stops there.
            log.error("getAccesstoken:",e);
        }
        return null;
    }

    /**
     * 发送 GET 请求，并处理异常和关闭资源。
     *
     * @param url 完整的 GET 请求 URL
     * @return 返回响应内容，若请求失败则返回 null
     */
    protected static String sendGetRequest(String url) {
        BufferedReader br = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000); // 设置超时以避免长时间阻塞
            conn.setReadTimeout(5000);

            // HttpURLConnection throws IOException here for HTTP error statuses (400 and above),
            // so an error body is never read and the method returns null.
            br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder result = new StringBuilder();
            String line;
            // readLine drops line terminators, so a multi-line body is joined into one string
            // without newlines.
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } catch (IOException e) {
            // 只记录不含查询参数的地址，避免凭证写入日志
            int queryIndex = url == null ? -1 : url.indexOf('?');
            String logUrl = queryIndex < 0 ? url : url.substring(0, queryIndex);
            log.error("发送GET请求失败: " + logUrl, e);
        } finally {
            // Runs on both success and failure; br is still null if the connection failed before
            // the reader was built.
            safeClose(br); // 确保资源被关闭
        }
        return null;
    }

    /**
     * 安全关闭 BufferedReader 资源。
     *
     * @param br BufferedReader 实例
     */
    private static void safeClose(BufferedReader br) {
        // Close failures are only logged, never rethrown, so they cannot replace the value
        // returned by sendGetRequest.
        try {
            if (br != null) {
                br.close();
            }
        } catch (IOException e) {
            log.error("关闭BufferedReader失败", e); // 记录资源关闭失败的异常信息
        }
    }

    /**
     * 获取JS SDK配置信息。
     *
     * @param host 主机地址
     * @param url 完整的 URL 地址
     * @param corpId 应用的唯一标识
     * @param appSecret Secret 是用于企业应用调用接口的凭证，可在企业微信管理端查看
     * @return 返回包含JS SDK配置信息的JSONObject对象
     */
    private static JSONObject getJsSdkConfig(String host, String url, String corpId, String appSecret) {
        // Gives each corpId, secret and host combination its own cache entry.
        String cacheKey = String.format("jssdk:%1s:%2s:%3s", corpId, appSecret,host);
        // 尝试从缓存中获取配置
        JSONObject cacheResult = AppCache.get("er").get(cacheKey, JSONObject.class);

        // 检查配置是否有效
        if (cacheResult != null && !ErStdConfig.getBoolean("er.ai.wework.clearcache")) {
            Long tokenExpires = cacheResult.getLong("tokenExpiresTime");
            // tokenExpiresTime is in epoch milliseconds, set further down, so the cached signature
            // is reused until that moment.
            if (System.currentTimeMillis() < tokenExpires) {
                return cacheResult;
            }
        }

        // 生成随机字符串和时间戳
        String nonceStr = UUID.randomUUID().toString().replaceAll("-", "");
        // The nonce is the UUID's 32 hex digits without hyphens; the timestamp is in seconds, not
        // milliseconds.
        long timestamp = System.currentTimeMillis() / 1000;

        // 获取JS API票据
        JSONObject jsapiTicket = getJsApiTicket(corpId, appSecret);
        // Nothing is cached on failure, so the next call tries the token and ticket requests
        // again.
        if (jsapiTicket == null) {
            return null;
        }

        // 构建签名字符串
        String signatureStr = "jsapi_ticket=" + jsapiTicket.getString("ticket")
                + "&noncestr=" + nonceStr
                + "&timestamp=" + timestamp
                + "&url=" + url;
        String signature = sha1(signatureStr);

        // 计算配置过期时间
        long expiresIn = System.currentTimeMillis()
                + (jsapiTicket.getInteger("expires_in") - 100) * 1000L;

        // 构建返回结果
        JSONObject result = new JSONObject();
        result.put("corpId", corpId);
        result.put("ticket", jsapiTicket.getString("ticket"));
        result.put("timestamp", timestamp);
        result.put("nonceStr", nonceStr);
        result.put("signature", signature);
        result.put("tokenExpiresTime", expiresIn);
        AppCache.get("er").put(cacheKey, result);
        log.info("wxwork:" + result.toJSONString());
        return result;
    }

    /**
     * 获取 jsapi_ticket。
     *
     * @param corpId 应用的唯一标识
     * @param appSecret Secret 是用于企业应用调用接口的凭证，可在企业微信管理端查看
     * @return 如果成功，返回 jsapi_ticket；失败时返回 null
     */
    private static JSONObject getJsApiTicket(String corpId, String appSecret) {
        // A new access token is requested on every ticket fetch; only the final config is cached.
        String accessToken = getAccessToken(corpId, appSecret);
        if (accessToken == null) {
            return null;
        }

        try {
            String url = String.format("https://qyapi.weixin.qq.com/cgi-bin/get_jsapi_ticket?access_token=%s",
                    URLEncoder.encode(accessToken, "UTF-8"));

            String result = sendGetRequest(url);
            JSONObject json = JSONObject.parseObject(result);

            // errcode 0 means success; the whole JSON is returned so the caller can read both
            // ticket and expires_in.
            if (json.getInteger("errcode") == 0) {
                return json;
            } else {
                log.error("获取jsapi_ticket失败：" + json.getString("errmsg"));
            }
        } catch (Exception e) {
            log.error("getTicket:", e);
        }
        return null;
    }

    /**
     * Returns the 40-character lowercase hex SHA-1 of str encoded in the platform default charset,
     * or null if SHA-1 is unavailable.
     */
    private static String sha1(String str) {
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(str.getBytes());
            return byteToHex(crypt.digest());
        } catch (NoSuchAlgorithmException e) {
           log.error(e);
            return null;
        }
    }

    /**
     * 字节数组转十六进制字符串
     */
    private static String byteToHex(final byte[] hash) {
        // Each byte becomes two lowercase hex digits, treated as unsigned: -1 gives "ff" and 10
        // gives "0a", so a 20-byte digest yields 40 characters.
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }

}
