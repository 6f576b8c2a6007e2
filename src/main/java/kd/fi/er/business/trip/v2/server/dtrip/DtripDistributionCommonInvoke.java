/*
 * Pushes one record, passed in as params "fieldmap", through the shared push flow and re-signs
 * each request body first. querycriteria returns that record as a single-page result on the first
 * call and null on the next call, which ends paging.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DtripDistributionCommonInvoke extends PushInvoke  {

    @Override
    public Object execute(Map<String, Object> params){
        return super.execute(params);
    }
    /**
     * 数据推送入口接口
     */
    @Override
    public Object batpush(Object data) {
        //用请求中的sign作为密钥重新计算签名，然后调用推送接口
        Map<String, Object> signMap = JSON.parseObject(data.toString(), Map.class);
        // A request without a sign uses an empty key. The old sign is removed, so the map given to
        // genSign no longer contains it.
        String signkey = signMap.getOrDefault("sign", "").toString();
        signMap.remove("sign");
        signMap.put("sign", DiDiServiceUtil.genSign(signMap, signkey));
        // The map is serialized and parsed again so the inherited push receives a fastjson
        // JSONObject rather than the raw Map.
        return super.batpush(JSON.parseObject(JSON.toJSONString(signMap)));
    }

    @Override
    public Object querycriteria() {
        //只推送一次传入的数据，再次调用时返回null结束
        if (null != concurrentHashMap.get("pageIndex")) {
            // The terminating call clears the log message before returning null.
            tripSyncLogParam.setMessage("");
            return null;
        }
        concurrentHashMap.put("pageIndex", 1);
        return new DynamicObject[] {(DynamicObject) params.get("fieldmap")};
    }
}
