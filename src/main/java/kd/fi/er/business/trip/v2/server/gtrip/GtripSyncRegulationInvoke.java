/*
 * Pulls regulation data for the GAODE supplier through the generic PullInvoke flow, changing only
 * how the request is signed and how it is sent over HTTP, in the same way as the order sync
 * invoker.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class GtripSyncRegulationInvoke extends PullInvoke {

    private static final Log logger = LogFactory.getLog(GtripSyncRegulationInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public Object batpull(Object t) {
        // The value under sign acts as the signing key and is replaced by the signature computed
        // over the whole map.
        Map<String, Object> signMap = (Map<String, Object>) JSON.parseObject(t.toString(), Map.class);
        String signkey = signMap.getOrDefault("sign", "").toString();
        signMap.put("sign", GaoDeServiceUtil.genSign(signMap, signkey));
        Object batpush = super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
        return batpush;
    }

    @Override
    public String httpPost(String url, Object o) {
        // The helper's result map is serialized back to JSON text because the parent flow works
        // with a string response.
        Map<String, Object> resultMap = HttpRetryServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }

}
