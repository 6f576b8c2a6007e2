/*
 * Builds a single sign-on URL for the FJ trip supplier by pushing a request and taking the "data"
 * field of the response as the URL. httpPost sends the token from the payload as a Bearer header,
 * the same way as FJtripCommonInvoke. querycriteria supplies the field mapping as the push
 * criteria.
 */
package kd.fi.er.business.trip.v2.server.fjtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.v2.function.LoginInvoke;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class FJtripLoginInvoke extends LoginInvoke {
    private static Log logger = LogFactory.getLog(FJtripLoginInvoke.class);

    @Override
    public void execute(Map<String, Object> params) {
        super.execute(params);
    }

    @Override
    public String buildUrl(Object t) {
        // A null input returns a null URL without sending any request.
        if (t == null) {
            return null;
        }
        Object batpush = batpush(t);
        // The push result is serialized and parsed again so "data" can be read. When that field is
        // absent, the URL is null.
        JSONObject result = JSON.parseObject(JSON.toJSONString(batpush));
        String url = result.getString("data");
        logger.info("商旅单点：url:{},json:{}", url, t);
        return url;
    }

    @Override
    public String httpPost(String url, Object o) {

        // access_token is removed from the caller's JSONObject before the body is serialized, so
        // it is sent only in the header.
        JSONObject dataJson = (JSONObject) o;
        String access_token = dataJson.getString("access_token");
        dataJson.remove("access_token");

        return HttpRetryServiceHelper.httpPostBearer(url,dataJson.toJSONString(),"Bearer " +access_token);
    }

    @Override
    public Object querycriteria() {
        // Returns a one-element array holding the field mapping on every call, with no paging stop
        // like the one in FJtripDistributionInvoke.
        return new DynamicObject[]{(DynamicObject)params.get("fieldmap")};
    }

}
