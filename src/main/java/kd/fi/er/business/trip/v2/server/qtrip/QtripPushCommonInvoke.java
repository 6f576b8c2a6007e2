/*
 * Shared push base for the supplier's sync classes. batpush signs the outgoing data with
 * QTripUtil.processRequestParams and converts the signed map to a JSONObject before handing it to
 * PushInvoke. httpPost posts through the retry helper and returns the result map as JSON text.
 * Subclasses reuse both methods and only adjust execute or fieldmapping.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description:
 * 企程同步推送类
 */
@SdkDeprecated
public class QtripPushCommonInvoke extends PushInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
            return super.execute(params);
    }

    @Override
    public Object fieldmapping(Object datas) {
        return super.fieldmapping(datas);
    }

    @Override
    public Object batpush(Object t) {
        Map<String, Object> signMap = QTripUtil.processRequestParams(t);
        // The JSON round trip gives the parent a JSONObject instead of the plain signed map.
        return super.batpush(JSON.parseObject(JSON.toJSONString(signMap)));
    }

    @Override
    public String httpPost(String url, Object o) {
        Map<String, Object> resultMap = HttpRetryServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }
}
