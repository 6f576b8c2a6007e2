/*
 * Pulls orders using the inherited ActiveSyncOrderInvoke flow. batpull first signs the request
 * with QTripUtil.processRequestParams and converts the signed map to a JSONObject before
 * delegating to the parent. httpPost posts through the retry helper and serializes the returned
 * map to JSON text.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.server.tools.ActiveSyncOrderInvoke;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class QTripSyncOrderInvoke extends ActiveSyncOrderInvoke {

    @Override
    public Object batpull(Object t) {
        Map<String, Object> signMap = QTripUtil.processRequestParams(t);
        return super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
    }

    @Override
    public String httpPost(String url, Object o) {
        Map<String, Object> resultMap = HttpRetryServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }
}
