/*
 * Gets an enterprise registration invite link. buildUrl sends the signed request through batpush
 * and returns the PC invite URL from the response. Otherwise it records the error in the sync log
 * and returns null. Signing and posting work the same way as in the common push invoke. The query
 * criteria is the field-mapping object from params, wrapped in a one-element array.
 */
package kd.fi.er.business.trip.v2.server.aliqiyema;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.LoginInvoke;
import kd.fi.er.business.trip.v2.utils.ALiQiYeMaUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ALiQiYeMaRegisterinviteInvoke extends LoginInvoke {

    private final static Log logger = LogFactory.getLog(ALiQiYeMaRegisterinviteInvoke.class);

    @Override
    public void execute(Map<String, Object> params) {
        super.execute(params);
    }

    @Override
    public String buildUrl(Object t) {
        Object batpush = batpush(t);
        if (batpush instanceof JSONObject){
            JSONObject json = (JSONObject) batpush;
            JSONObject alipayCommerceEcEnterpriseRegisterinviteCreateResponse = json.getJSONObject("alipay_commerce_ec_enterprise_registerinvite_create_response");
            // A non-null pc_invite_url returns at once and leaves the log status untouched.
            // Otherwise sub_msg becomes the log message and the whole response is stored under
            // data in params.
            if (null != alipayCommerceEcEnterpriseRegisterinviteCreateResponse.getString("pc_invite_url")){
                return alipayCommerceEcEnterpriseRegisterinviteCreateResponse.getString("pc_invite_url");
            }
            tripSyncLogParam.setMessage(alipayCommerceEcEnterpriseRegisterinviteCreateResponse.getString("sub_msg"));
            params.put("data",json);
        }
        // This is reached on every failure, including a result that is not a JSONObject. Status B
        // and a null URL tell the caller that no link was built.
        tripSyncLogParam.setStatus("B");
        return null;
    }

    @Override
    public Object batpush(Object t) {
        Map<String, Object> signMap = JSON.parseObject(t.toString(), Map.class);
        Map<String, String> paramsMap = new HashMap<>(signMap.size());
        // biz_content must be present here, because unlike the common push there is no
        // empty-string default.
        signMap.put("biz_content",signMap.get("biz_content").toString());
        signMap.entrySet().iterator().forEachRemaining(entry -> {
            if (entry instanceof JSONObject || entry instanceof JSONArray) {
                paramsMap.put(entry.getKey(), JSON.toJSONString(entry.getValue()));
            } else {
                paramsMap.put(entry.getKey(), entry.getValue().toString());
            }
        });
        // As in the common push, the sign entry supplies the key and is then replaced by the
        // computed signature.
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
        // The field-mapping object is the only row this invoke processes.
        return new DynamicObject[]{(DynamicObject) params.get("fieldmap")};
    }
}
