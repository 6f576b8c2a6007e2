/*
 * Pulls statement data using the inherited flow from ActiveSyncCheckingInvoke, overriding only the
 * request step and the post step. batpull signs the request with QTripUtil.processRequestParams
 * and converts the result to a JSONObject before delegating. httpPost sends through the retry
 * helper and returns the result map as JSON text.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.server.tools.ActiveSyncCheckingInvoke;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description:
 * 企程同步对账数据
 */
@SdkDeprecated
public class QTripSyncCheckingInvoke extends ActiveSyncCheckingInvoke {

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
