/*
 * Pulls checking records through CheckingCommonInvoke. It changes three things around the parent's
 * pull. When a requisition number is given, the query criteria filter by that number instead of a
 * date range. Before each batch pull, the request is signed again. After the pull, the response's
 * last_id is stored in the application cache under a key built from the field mapping, trace id,
 * bill id and operation type. getChecknum takes the check number from the checkingbillnum field.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.server.CheckingCommonInvoke;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DtripSyncCheckingInvoke extends CheckingCommonInvoke {

    private static final Log logger = LogFactory.getLog(DtripSyncCheckingInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    protected JSONObject querycriteria() {
        JSONObject querycriteria = super.querycriteria();
        // Example: a reqnum of "R1" yields criteria with out_requisition_id=R1 and without
        // start_date or end_date. A null or whitespace-only reqnum keeps the parent's date range.
        if (null != params.get("reqnum") && !params.get("reqnum").toString().trim().isEmpty()) {
            querycriteria.put("out_requisition_id", params.get("reqnum"));
            querycriteria.remove("start_date");
            querycriteria.remove("end_date");
        }
        return querycriteria;
    }

    @Override
    public Object batpull(final Object t) {
        // 请求参数中的sign字段携带签名密钥，替换为按该密钥生成的签名
        Map<String, Object> signMap = JSON.parseObject(t.toString(), Map.class);
        // The incoming sign value is used as the key for genSign, not as a signature. It is
        // removed first so the key is not among the signed fields, and the generated signature
        // then takes its place.
        String signkey = signMap.getOrDefault("sign", "").toString();
        signMap.remove("sign");
        signMap.put("sign", kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil.genSign(signMap, signkey));
        Object re = super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
        if (null == re) {
            return re;
        }
        // tripSyncLogParam is filled by the parent pull. A message containing NotData returns the
        // response without touching the cache.
        if (tripSyncLogParam.getMessage().contains("NotData")) {
            return re;
        }
        DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
        // "9999" is the fallback written to the cache when the response has no data object or no
        // last_id.
        String last_id = "9999";
        if (null != fieldmapping) {
            // After the trace id, bill_id and operationtype are appended with no separator.
            String lastidkey = fieldmapping.getString("number") + "_" + tripSyncLogParam.getTraceid() + params.get("bill_id") + params.get("operationtype");
            if (!(re instanceof JSONObject)) {
                ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
                return re;
            }
            JSONObject ob = (JSONObject)re;
            if (!ob.containsKey("data") || ob.get("data") == null) {
                ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
                return re;
            }
            JSONObject data = ob.getJSONObject("data");
            if (!data.containsKey("last_id")) {
                ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
                return re;
            }
            last_id = data.getString("last_id");
            ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
        }
        return re;

    }

    @Override
    public String getChecknum(DynamicObject dynamicObject) {
        // The cast is redundant; getString already returns a String.
        return dynamicObject.getString("checkingbillnum");
    }

}
