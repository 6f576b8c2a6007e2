/*
 * Push flow for the GAODE supplier: the request's "sign" value is the signing key and is replaced
 * by the signature over the request; the request is posted as form parameters.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;

public class GtripCommonInvoke extends PushInvoke {

    @Override
    public Object batpush(Object t) {
        return super.batpush(signed(t));
    }

    @Override
    public String httpPost(String url, Object o) {
        return post(url, o);
    }

    /** The request with its "sign" value (the signing key) replaced by the signature over the request. */
    @SuppressWarnings("unchecked")
    static Object signed(Object t) {
        Map<String, Object> signMap = (Map<String, Object>) JSON.parseObject(t.toString(), Map.class);
        String signkey = signMap.getOrDefault("sign", "").toString();
        signMap.put("sign", GaoDeServiceUtil.genSign(signMap, signkey));
        return JSON.parseObject(JSON.toJSONString(signMap));
    }

    /** Posts the request as form parameters. */
    static String post(String url, Object o) {
        return JSON.toJSONString(HttpRetryServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000));
    }
}
