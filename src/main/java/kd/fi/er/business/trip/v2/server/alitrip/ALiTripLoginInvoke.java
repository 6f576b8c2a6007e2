/*
 * Obtains a single sign-on URL for the ALI supplier and reports login failures on the form view.
 * buildUrl posts the request through the overridden httpPost, which adds the supplier app key and
 * a cached corp token, or in trip_isdev mode returns the fieldmap's datajson_tag text without
 * calling out. Each failure marks the shared tripSyncLogParam with status B and a message. execute
 * later scans tripSyncLogParamList for status B entries to pick the notification.
 */
package kd.fi.er.business.trip.v2.server.alitrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.function.LoginInvoke;
import kd.fi.er.business.trip.v2.plugin.alitrip.ALiTripPlugin;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * 阿里商旅单点登录链接调用
 */
@SdkDeprecated
public class ALiTripLoginInvoke extends LoginInvoke {

    private static Log logger = LogFactory.getLog(ALiTripLoginInvoke.class);

    /**
     * After the inherited flow runs, stops at the first status B entry. A missing, blank or
     * non-JSON response gives a generic tip, while a JSON reply whose code isn't success shows its
     * msg and sets custom param error=true on the form.
     */
    @Override
    public void execute(Map<String, Object> params) {
        super.execute(params);
        IFormView view = (IFormView) params.get("view");
        if(null == tripSyncLogParamList){
            return;
        }
        for (TripSyncLogParam tripSyncLogParam : tripSyncLogParamList) {
            if (!"B".equals(tripSyncLogParam.getStatus())) {
                continue;
            }
            // Failures recorded without a JSON reply (blank result, missing supplier record or app
            // key, dev-mode text) land here, so only the logged message carries the detail.
            if (null == tripSyncLogParam.getResponsedata() || tripSyncLogParam.getResponsedata().toString().trim().isEmpty() || !(tripSyncLogParam.getResponsedata() instanceof JSONObject)) {
                logger.info(tripSyncLogParam.getMessage());
                view.showTipNotification(ResManager.loadKDString("登录异常，请联系管理员。", "ALiTripLoginInvoke_1", "fi-er-business", new Object[0]));
                return;
            }
            JSONObject data = (JSONObject)tripSyncLogParam.getResponsedata();
            String code = data.getString("code");
            String message = data.getString("msg");
            if (!"success".equals(code)) {
                logger.error("阿里单点登录失败{}", message);
                view.showTipNotification(ResManager.loadKDString("跳转阿里商旅失败，阿里返回错误信息：%s", "ALiTripLoginInvoke_0", "fi-er-business", new Object[]{message}));
                view.getFormShowParameter().setCustomParam("error", "true");
                return;
            }
        }
    }

    /**
     * Returns data.url when the reply's code is success. Any other reply is kept as responsedata
     * together with status B and its msg, and null is returned.
     */
    @Override
    public String buildUrl(Object requestObj) {
        if(requestObj == null){
            return null;
        }
        JSONObject requestJson = (JSONObject)requestObj;
        DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
        String url = fieldmapping.getString("url");
        tripSyncLogParam.setRequestdata(requestJson);
        String result = httpPost(url, requestJson);
        if (StringUtils.isBlank(result)) {
            tripSyncLogParam.setStatus("B");
            // httpPost may already have written a specific message about the supplier record or
            // app key, and the generic empty-reply message must not overwrite it.
            if (StringUtils.isBlank(tripSyncLogParam.getMessage()))
                tripSyncLogParam.setMessage(ResManager.loadKDString("单点登录请求返回数据为空。", "ALiTripLoginInvoke_2", "fi-er-business", new Object[0]));
            return null;
        }
        JSONObject jsonObject = JSONObject.parseObject(result);
        if ("success".equals(jsonObject.getString("code"))) {
            JSONObject data = jsonObject.getJSONObject("data");
            return data.getString("url");
        }
        logger.info("阿里单点请求返回数据{}", result);
        tripSyncLogParam.setStatus("B");
        tripSyncLogParam.setMessage(jsonObject.getString("msg"));
        tripSyncLogParam.setResponsedata(jsonObject);
        return null;
    }

    /**
     * Turns url into url?app_key=K&so_corp_token=T, records it on the log entry and posts. Returns
     * null with status B when no er_biz_info record carries the ALI value or its appkey is blank.
     */
    @Override
    public String httpPost(String url, Object data) {
        if (TripSyncConfigUtil.getBoolean("trip_isdev")) {
            DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
            String datajson_tag = fieldmapping.getString("datajson_tag");
            tripSyncLogParam.setResponsedata(datajson_tag);
            return datajson_tag;
        }
        DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "appkey",
                new QFilter[] { new QFilter("number", "=", Supplier.ALI.getValue()) });
        if (server == null) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("请检查服务商设置中是否有编码为ALI的服务商。", "ALiTripLoginInvoke_4", "fi-er-business", new Object[0]));
            return null;
        }
        String appKey = server.getString("appkey");
        if (StringUtils.isBlank(appKey)) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("请检查阿里服务商设置中的“接入appkey”是否正确。", "ALiTripLoginInvoke_3", "fi-er-business", new Object[0]));
            return null;
        }
        String cacheToken = ALiTripPlugin.getCacheToken(appKey);
        url = url + "?app_key=" + appKey + "&so_corp_token=" + cacheToken;
        tripSyncLogParam.setRequesturl(url);
        return super.httpPost(url, data);
    }

    /**
     * Wraps the fieldmap object in a one-element array.
     */
    @Override
    public Object querycriteria() {
        return new DynamicObject[] { (DynamicObject)params.get("fieldmap") };
    }

}
