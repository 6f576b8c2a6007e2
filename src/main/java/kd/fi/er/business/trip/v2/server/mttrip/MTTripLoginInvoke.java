/*
 * Builds the single sign-on address for the MT trip service through LoginInvoke. querycriteria
 * throttles by the fieldmap number and passes the fieldmap on as the only criteria record. batpush
 * signs that payload with the app secret from the cached business-info record, sends it, and
 * decodes the reply with the same secret. buildUrl then takes the Location of the reply; if its
 * query string carries an error, it records the failure on the sync log and the form view instead
 * of returning the address.
 */
package kd.fi.er.business.trip.v2.server.mttrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.LoginInvoke;
import kd.fi.er.business.trip.v2.utils.MTTripUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 商旅点单登陆逻辑
 *
 */

@SdkDeprecated
public class MTTripLoginInvoke extends LoginInvoke {

    private static Log logger = LogFactory.getLog(MTTripLoginInvoke.class);

    @Override
    public void execute(Map<String, Object> params) {
        super.execute(params);
    }

    @Override
    public String buildUrl(Object t) {
        // A null input yields no URL and skips the remote call.
        if (t == null) {
            return null;
        }
        // The form view is read before the call because an error in the returned address is
        // reported to the user on it.
        IFormView view = (IFormView) this.params.get("view");

        Object batpush = batpush(t);
        // The decoded result goes through JSON text so that Location can be read whatever type
        // batpush returned.
        JSONObject result = JSON.parseObject(JSON.toJSONString(batpush));
        String location = result.getString("Location");
        logger.info("商旅单点：url:{},json:{}", location, "");
        try {
            URL url = new URL(location);
            String query = url.getQuery();
            if (query != null) {
                // 这里只做简单的解析，如果URL参数复杂，可能需要更复杂的处理
                String[] params = query.split("&");
                for (String param : params) {
                    String[] pair = param.split("=", 2);
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    String value = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
                    // Only a parameter named error counts as a failure. The log status becomes B
                    // with the message, a tip is shown, and the error custom parameter is set on
                    // the form, then null is returned in place of the URL.
                    if (key.equals("error")) {
                        tripSyncLogParam.setStatus("B");
                        tripSyncLogParam.setMessage(value);
                        view.showTipNotification(value);
                        view.getFormShowParameter().setCustomParam("error", "true");
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while parsing, such as a malformed Location, is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return location;
    }

    @Override
    public Object batpush(Object t) {
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        DynamicObject server = fieldmapping.getDynamicObject("server");
        // The secret is read from the er_biz_info record cached for the server's id, loaded with
        // only the appsecurity field, rather than from the fieldmap's copy of the server.
        server = BusinessDataServiceHelper.loadSingleFromCache(server.getLong("id"), "er_biz_info", "appsecurity");
        String appsecurity = server.getString("appsecurity");
        if (null == appsecurity || appsecurity.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("“接入app秘钥”不能为空。", "MTtripPushCommonInvoke_01", "fi-er-business", new Object[0]));
        }
        Map<String, Object> signMap = MTTripUtils.processRequestParams(t, appsecurity);
        Object batpush = super.batpush(JSON.parseObject(JSON.toJSONString(signMap)));
        // The request log keeps the unsigned input t, not the signed map.
        tripSyncLogParam.setRequestdata(t);
        return MTTripUtils.processResult(batpush, appsecurity);
    }

    @Override
    public String httpPost(String url, Object o) {
        Map<String, Object> resultMap = HttpRetryServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }

    @Override
    public Object querycriteria() {
        // 商旅接口创建登录地址频率加个限流
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        String number = fieldmapping.getString("number");
        // Every login address request passes the rate limiter keyed by the fieldmap number, with
        // the argument 90.
        MTTripUtils.rateLimiter(number, 90);
        // The fieldmap itself is returned as the single criteria element.
        return new DynamicObject[]{(DynamicObject) params.get("fieldmap")};
    }


}
