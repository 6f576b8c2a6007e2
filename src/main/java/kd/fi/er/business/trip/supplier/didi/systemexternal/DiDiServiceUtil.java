/*
 * Signing and the access token of the DiDi enterprise interface.
 *
 * Sign: all parameters plus "sign_key" (the signing secret), sorted by name, joined as
 * name=value with "&", MD5 as lower-case hex. The "sign" parameter itself is left out; the
 * caller's map is not changed.
 *
 * Token: requested from DiDi's authorize address (grant_type client_credentials) with the DIDI
 * supplier record's appkey/appsecurity (er_biz_info; reservedfield1 is the signing secret,
 * reservedfield2 the administrator's phone) and kept in the app cache until shortly before it
 * expires.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

public class DiDiServiceUtil {

    private static final Log logger = LogFactory.getLog(DiDiServiceUtil.class);
    private static final String TOKEN_CACHE_KEY = "DiDi_Access_Token_";
    /** Seconds before the token's end at which a new one is fetched. */
    private static final long TOKEN_MARGIN = 300L;

    private DiDiServiceUtil() {
    }

    public static String genSign(Map<String, Object> params, String signKey) {
        Map<String, Object> sorted = new TreeMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (e.getKey() != null && !"sign".equals(e.getKey()) && e.getValue() != null) {
                    sorted.put(e.getKey(), e.getValue());
                }
            }
        }
        sorted.put("sign_key", signKey == null ? "" : signKey);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            Object value = e.getValue();
            sb.append(e.getKey()).append('=').append(value instanceof Map || value instanceof Iterable ? JSON.toJSONString(value) : value);
        }
        return CommonServiceHelper.getMD5(sb.toString()).toLowerCase();
    }

    /** A token that is still valid at the date; null when DIDI is not configured or DiDi gives none. */
    public static String getCacheToken(Date date) {
        Map<String, String> supplier = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
        if (supplier == null || StringUtils.isBlank(supplier.get("appkey")) || StringUtils.isBlank(supplier.get("appsecurity"))) {
            logger.info("商旅集成,滴滴服务商未配置appkey或appsecurity");
            return null;
        }
        long now = (date == null ? new Date() : date).getTime() / 1000;
        String cacheKey = TOKEN_CACHE_KEY + supplier.get("appkey");
        String cached = ErCommonUtils.getKeyValueFromAppCache(cacheKey, String.class);
        if (StringUtils.isNotBlank(cached)) {
            JSONObject token = JSON.parseObject(cached);
            if (token.getLongValue("expire") > now + TOKEN_MARGIN) {
                return token.getString("token");
            }
        }
        JSONObject request = new JSONObject();
        request.put("client_id", supplier.get("appkey"));
        request.put("client_secret", supplier.get("appsecurity"));
        request.put("grant_type", "client_credentials");
        if (StringUtils.isNotBlank(supplier.get("reservedfield2"))) {
            request.put("phone", supplier.get("reservedfield2"));
        }
        request.put("timestamp", String.valueOf(now));
        request.put("sign", genSign(request, supplier.get("reservedfield1")));
        JSONObject response = JSON.parseObject(HttpRetryServiceHelper.PostData(ExternalConstants.DIDIURLMAP.get("openAuthTokenKey"),
                request.toJSONString()));
        JSONObject data = response == null ? null : response.getJSONObject("data");
        String accessToken = data != null ? data.getString("access_token") : (response == null ? null : response.getString("access_token"));
        if (StringUtils.isBlank(accessToken)) {
            logger.info("商旅集成,滴滴获取token失败:" + response);
            return null;
        }
        long expiresIn = (data != null ? data : response).getLongValue("expires_in");
        JSONObject token = new JSONObject();
        token.put("token", accessToken);
        token.put("expire", now + expiresIn);
        if (expiresIn > TOKEN_MARGIN) {
            ErCommonUtils.putKeyValueToAppCache(cacheKey, token.toJSONString(), (int) expiresIn);
        }
        return accessToken;
    }
}
