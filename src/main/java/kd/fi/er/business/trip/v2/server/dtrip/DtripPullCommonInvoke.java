/*
 * Pull counterpart of the push re-signing. batpull parses the request, removes its sign, computes
 * a new one with DiDiServiceUtil.genSign using the old sign as the key, and passes a JSONObject to
 * the inherited pull.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DtripPullCommonInvoke extends PullInvoke {

    @Override
    public Object execute(Map<String, Object> params){
        return super.execute(params);
    }
    /**
     * 拉取入口接口
     */
    @Override
    public Object batpull(Object data) {
        //用请求中的sign作为密钥重新计算签名，然后调用拉取接口
        Map<String, Object> signMap = JSON.parseObject(data.toString(), Map.class);
        // A request without a sign is signed with an empty-string key.
        String signkey = signMap.getOrDefault("sign", "").toString();
        signMap.remove("sign");
        signMap.put("sign", DiDiServiceUtil.genSign(signMap, signkey));
        return super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
    }

}
