/*
 * Turns a JSON request into a flat map of string parameters, signs it and hands it to the
 * inherited push. HTTP calls post form parameters with a 30-second timeout and return the response
 * map serialised back to JSON. Subclasses reuse batpush so the signed request is sent, then
 * inspect the object it returns.
 */
package kd.fi.er.business.trip.v2.server.aliqiyema;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.business.trip.v2.utils.ALiQiYeMaUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 阿里企业码通用推送：参数转字符串并签名后推送
 */
@SdkDeprecated
public class ALiQiYeMaPushCommonInvoke extends PushInvoke {

    @Override
    public Object batpush(Object t) {
        Map<String, Object> signMap = JSON.parseObject(t.toString(), Map.class);
        Map<String, String> paramsMap = new HashMap<>(signMap.size());
        // A missing biz_content becomes an empty string, so the loop below never calls toString on
        // a null for that key.
        signMap.put("biz_content", signMap.get("biz_content") == null ? "" : signMap.get("biz_content").toString());
        // Every entry is copied into paramsMap as a string, because the signer and the post both
        // work on string values.
        signMap.entrySet().iterator().forEachRemaining(entry -> {
            if (entry instanceof JSONObject || entry instanceof JSONArray) {
                paramsMap.put(entry.getKey(), JSON.toJSONString(entry.getValue()));
            } else {
                paramsMap.put(entry.getKey(), entry.getValue().toString());
            }
        });
        // The incoming sign entry holds the signing key, not a signature. It is removed so the key
        // is not signed along with the other parameters, and its slot then gets the signature
        // computed over the rest. With no sign entry the key defaults to empty.
        String signkey = paramsMap.getOrDefault("sign", "");
        paramsMap.remove("sign");
        paramsMap.put("sign", ALiQiYeMaUtils.sign(paramsMap, signkey));
        return super.batpush(paramsMap);
    }

    @Override
    public String httpPost(String url, Object o) {
        Map<String, Object> resultMap = HttpServiceHelper.httpPost(url,
                GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }

    @Override
    public Object querycriteria() {
        return super.querycriteria();
    }
}
