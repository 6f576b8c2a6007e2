/*
 * Pulls statement bill numbers from the supplier and hands each bill to its own processor. batpull
 * signs the request parameters with QTripUtil.processRequestParams before delegating to the
 * parent. fieldmapping first runs the parent mapping. Then, when the response code is "200" and a
 * tripSync block exists, it calls TripCommonUtil.invoke for the QICHENG supplier once per entry in
 * tripSync.data. Each call gets the entry's formid and its billnum under "checkingbillnum".
 * fieldmapping always returns null, so this class passes no mapped data on.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.tools.ActiveSyncCheckingBillInvoke;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description:
 * 企程-同步对账单
 */
@SdkDeprecated
public class QTripSyncCheckingBillInvoke extends ActiveSyncCheckingBillInvoke {

    @Override
    protected Object fieldmapping(Object data) {
        // The parent's return value is discarded; only its side effects are kept.
        super.fieldmapping(data);
        JSONObject jsonData = JSON.parseObject(JSON.toJSONString(data));
        // 代表拉单号失败
        if (!"200".equals(jsonData.getString("code"))) {
            return null;
        }
        JSONObject jsonObject = jsonData.getJSONObject("tripSync");
        if (jsonObject == null) {
            return null;
        }
        JSONArray result = jsonObject.getJSONArray("data");
        // 按单据逐条调用对应的处理
        for (int i = 0; i < result.size(); i++) {
            // A fresh map per entry keeps one bill's number out of the next call.
            Map<String, Object> paramsMap = new HashMap<>();
            JSONObject checkingData = result.getJSONObject(i);
            String formid = checkingData.getString("formid");
            String checkingbillnum = checkingData.getString("billnum");
            paramsMap.put("checkingbillnum", checkingbillnum);
            TripCommonUtil.invoke(Supplier.QICHENG.getValue(), formid, null, null, paramsMap);
        }
        return null;
    }

    @Override
    public Object batpull(Object t) {
        Map<String, Object> signMap = QTripUtil.processRequestParams(t);
        // The JSON round trip turns the signed map into a JSONObject before it reaches the parent
        // batpull.
        return super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
    }

    @Override
    public String httpPost(String url, Object o) {
        Map<String, Object> resultMap = HttpRetryServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }
}
