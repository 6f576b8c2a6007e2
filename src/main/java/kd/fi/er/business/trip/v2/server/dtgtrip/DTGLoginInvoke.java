/*
 * Single sign-on for the TONGCHENG supplier. buildUrl signs the login request, posts it to the
 * configured URL and returns redirectUrl on success; on failure it marks tripSyncLogParam with
 * status B. After the inherited flow runs, execute walks the collected log entries and shows the
 * first failure on the view. It also sets an error custom parameter on the form.
 */
package kd.fi.er.business.trip.v2.server.dtgtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.function.LoginInvoke;
import kd.fi.er.common.utils.MD5;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 同程单点登录
 */
@SdkDeprecated
public class DTGLoginInvoke extends LoginInvoke {


    private static Log logger = LogFactory.getLog(DTGLoginInvoke.class);

    @Override
    public Object batpush(Object o) {
        // Null requests are returned unchanged and never reach the inherited push.
        if (o == null) {
            return o;
        }
        return super.batpush(o);
    }

    @Override
    public void execute(Map<String, Object> params) {
        super.execute(params);
        if (null == tripSyncLogParamList) {
            return;
        }
        IFormView view = (IFormView) params.get("view");
        for (TripSyncLogParam tripSyncLogParam : tripSyncLogParamList) {
            if (!"B".equals(tripSyncLogParam.getStatus())) {
                continue;
            }
            // A failed entry without a JSON response, such as the empty-result case in buildUrl,
            // only has its message logged. The user sees a generic tip, and execute returns at
            // once.
            if (null == tripSyncLogParam.getResponsedata() || tripSyncLogParam.getResponsedata().toString().trim().isEmpty()
                    || !(tripSyncLogParam.getResponsedata() instanceof JSONObject)) {
                logger.info(tripSyncLogParam.getMessage());
                view.showTipNotification(ResManager.loadKDString("登陆异常，请联系管理员。", "GtripLoginInvoke_02", "fi-er-business"));
                view.getFormShowParameter().setCustomParam("error", "true");
                return;
            }
            JSONObject data = (JSONObject) tripSyncLogParam.getResponsedata();
            String code = data.getString("errorCode");
            // For a JSON response whose errorCode is not "0", the supplier's errorMessage is shown
            // and the loop stops, so only the first failure is reported.
            if (!"0".equals(code)) {
                String message = data.getString("errorMessage");
                view.getFormShowParameter().setCustomParam("error", "true");
                view.showTipNotification(message);
                break;
            }
        }
    }

    @Override
    public String buildUrl(Object t) {
        try {
            if (t == null) {
                return null;
            }
            JSONObject requestJson = (JSONObject) t;
            // An entranceParam found in params is placed inside the request's param object before
            // hashing, so the sign covers it. requestJson is expected to already hold param.
            Object entranceParam = this.params.get("entranceParam");
            if (entranceParam != null) {
                JSONObject param = requestJson.getJSONObject("param");
                param.put("entranceParam", entranceParam);
                requestJson.put("param", param);
            }

            // Unlike the batch push, the hash is taken over the JSON as it stands, with no key
            // sorting and no lowercasing. The sign is MD5 of that hash followed by reservedfield3
            // of the er_biz_info record numbered TONGCHENG.
            String s = MD5.md5crypt(requestJson.toJSONString());
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_biz_info", "reservedfield3",
                    new QFilter[]{new QFilter("number", "=", Supplier.TONGCHENG.name())});
            String sign = MD5.md5crypt(s + dynamicObject.getString("reservedfield3"));
            DynamicObject obj = (DynamicObject) this.params.get("fieldmap");
            String url = obj.getString("url");
            // The old query string is dropped so the sign is never appended twice. For example, a
            // stored url ending in ?sign=abc becomes the base url plus the new sign.
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
            String newUrl = url + "?sign=" + sign;
            obj.set("url", newUrl);
            this.tripSyncLogParam.setRequesturl(newUrl);
            // The request URL and data are recorded before posting, so the log keeps them whatever
            // the response is.
            this.tripSyncLogParam.setRequestdata(requestJson);
            String result = this.httpPost(newUrl, requestJson);
            if (StringUtils.isEmpty(result)) {
                this.tripSyncLogParam.setStatus("B");
                this.tripSyncLogParam.setMessage(ResManager.loadKDString("单点登录请求返回数据为空。", "DTGLoginInvoke_0", "fi-er-business"));
                return null;
            }
            JSONObject jsonObject = JSONObject.parseObject(result);
            // Only errorCode "0" counts as success. Any other code stores the parsed response so
            // execute can show its errorMessage.
            if ("0".equals(jsonObject.getString("errorCode"))) {
                return jsonObject.getString("redirectUrl");
            } else {
                this.tripSyncLogParam.setStatus("B");
                this.tripSyncLogParam.setResponsedata(jsonObject);
            }
        } catch (Exception e) {
            // Exceptions are logged and mark the entry failed, and the method falls through to return null.
            logger.error("同程单点报错", e);
            this.tripSyncLogParam.setStatus("B");
            this.tripSyncLogParam.setMessage(e.getMessage());
        }
        return null;
    }

    @Override
    public Object querycriteria() {
        return new DynamicObject[]{(DynamicObject) this.params.get("fieldmap")};
    }

    @Override
    public String httpPost(String url, Object o) {
        return HttpRetryServiceHelper.httpPost(url, JSON.parseObject(JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat)));
    }
}
