/*
 * Checks the MD5 signature on pushes from travel service providers. TripCommonUtil.genSign turns
 * the signed map into a string, the provider's appsecurity is appended, and the lowercase MD5 of
 * that must equal the sign entry. The two overloads differ in where the secret comes from and how
 * a mismatch is reported. Neither throws, so callers must inspect the log parameter or the
 * ApiResult afterwards.
 */
package kd.fi.er.business.trip.v2.utils;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.utils.MD5;

public class OpenApiSyncUtils {
    private final static Log logger = LogFactory.getLog(OpenApiSyncUtils.class);
    /**
     * The provider is taken from the fieldmap entry's server. A mismatch sets the sync log status
     * to "B" and stores the unsigned string in the message.
     */
    public static void verifySign(Map<String, Object> signMap, Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        String sign = (String)signMap.get("sign");
        DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
        DynamicObject server = fieldmapping.getDynamicObject("server");
        String result = TripCommonUtil.genSign(signMap);
        // A missing sign entry is null, so equals fails and it is reported as a mismatch.
        String newsign = MD5.getMD5Sign(result + server.getString("appsecurity")).toLowerCase(Locale.ROOT);
        if (!newsign.equals(sign)) {
            logger.info("商旅推送:服务商{}推送{},生成签名：{},报文签名：{}", new Object[]{server.getString("number"), fieldmapping.getDynamicObject("function").get("number"), newsign, sign});
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，推送签名错误。（不含密钥）字段串 ：%s", "OpenAPISyncOrderInvoke_01", "fi-er-business", new Object[]{result}));
        }
    }

    /**
     * The provider is looked up in er_biz_info by the push's own service number, and results are
     * reported through apiresult.
     */
    public static void verifySign(Map<String, Object> signMap, ApiResult apiresult) {
        String sign = (String)signMap.get("sign");
        String service = (String)signMap.get("service");
        DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "id,appsecurity", new QFilter[]{new QFilter("number", "=", service)});
        // An unknown service number fails before any signature is computed.
        if (null == server) {
            apiresult.setSuccess(false);
            apiresult.setMessage("service is null");
        } else {
            String result = TripCommonUtil.genSign(signMap);
            String newsign = MD5.getMD5Sign(result + server.getString("appsecurity")).toLowerCase(Locale.ROOT);
            if (!newsign.equals(sign)) {
                logger.info("商旅推送:服务商{},生成签名：{},报文签名：{}", new Object[]{service, newsign, sign});
                apiresult.setSuccess(false);
                apiresult.setMessage(ResManager.loadKDString("商旅集成，推送签名错误。（不含密钥）字段串 ：%s", "OpenAPISyncOrderInvoke_01", "fi-er-business", new Object[]{result}));
            }
        }
    }

}
