/*
 * Gets and caches an access token for the travel supplier registered as CHAILVYIHAO. getLoginToken
 * first returns any token already in the app cache. Otherwise it builds a login request from the
 * supplier's appkey and appsecurity and the configured token URL, posts it through
 * HttpRetryServiceHelper, and caches any non-empty token it gets back. getFieldMappingCacheToken
 * keeps its own app-cache entry that it fills from getLoginToken, and getCacheToken simply returns
 * getLoginToken's result. Each path returns null when credentials, the URL or a successful
 * response are missing.
 */
package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅壹号同步入口
 */
public class TravelNoOneSync {
    private static final Log logger = LogFactory.getLog(TravelNoOneSync.class);
    @SdkDeprecated
    public static String getCacheToken(String key) {
        return getLoginToken();
    }

    /**
     * Returns the token held under its own app-cache key, and calls getLoginToken and stores that
     * result only when the entry is blank; the put here passes no timeout argument, unlike the one
     * in getLoginToken.
     */
    public static String getFieldMappingCacheToken(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        String cacheToken;
        String cacheKey = "TTripFieldMappingCacheToken";
        cacheToken = ErCommonUtils.getKeyValueFromAppCache(cacheKey, String.class);
        if (StringUtils.isBlank(cacheToken)) {
            cacheToken = getLoginToken();
            ErCommonUtils.putKeyValueToAppCache(cacheKey, cacheToken);
        }

        return cacheToken;
    }

    /**
     * 登录获取token
     */
    @SdkDeprecated
    public static String getLoginToken() {
        // A cached token skips the HTTP round trip entirely, so the login is only repeated after
        // the entry written in the finally block is gone.
        String access_token = ErCommonUtils.getKeyValueFromAppCache("TravelNoOne_Access_Token", String.class);
        if (StringUtils.isNotEmpty(access_token)) {
            return access_token;
        }

        String token = null;
        //获取服务商秘钥信息
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        // Both credentials must be non-null; if either is null, or there is no supplier info at
        // all, null is returned before any request is made.
        if (null == supplierMap || supplierMap.size() < 1 || supplierMap.get("appkey") == null || supplierMap.get("appsecurity") == null) {
            return token;
        }

        //查询认证地址
        String tokenUrl = TripCommonUtil.getTravelNoOneApiUrl("tokenurlkey");
        // A blank token URL also returns null without a request.
        if (StringUtils.isBlank(tokenUrl)) {
            return token;
        }

        // The body sent has the shape
        // {"data":{"appid":...,"appsecret":...},"requestid":...,"version":"0.0.1"}.
        JSONObject postJson = new JSONObject();
        postJson.put("appid", supplierMap.get("appkey"));
        postJson.put("appsecret", supplierMap.get("appsecurity"));
        JSONObject postDataJson = new JSONObject();
        postDataJson.put("data", postJson);

        // The request id is the current time as 17 digits: year, month, day, hour, minute, second
        // and millisecond. A new formatter is created per call because SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String datestr = dataFormat.format(new Date());
        postDataJson.put("requestid", datestr);
        postDataJson.put("version", "0.0.1");

        try {
            String result = HttpRetryServiceHelper.PostData(tokenUrl, postDataJson.toJSONString());
            JSONObject jsonObject = JSONObject.parseObject(result);
            // Success is judged by errmsg equalling the localized text loaded for key
            // TravelNoOneSync_0; any other errmsg leaves token null.
            if (null != jsonObject && ResManager.loadKDString("成功", "TravelNoOneSync_0", "fi-er-business").equals(jsonObject.getString("errmsg"))) {
                JSONObject data = (JSONObject) jsonObject.get("data");
                token = null == data ? null : data.getString("access_token");
            }
        } catch (KDBizException e) {
            logger.info("差旅壹号获取token 请求异常：{}", e.getMessage());
        } finally {
            // Only a non-empty token is cached, with a timeout argument of 60 * 60 = 3600, so a
            // failed login is retried on the next call instead of being remembered.
            if (StringUtils.isNotEmpty(token)) {
                ErCommonUtils.putKeyValueToAppCache("TravelNoOne_Access_Token", token, 60 * 60);
            }
        }

        return token;
    }

}
