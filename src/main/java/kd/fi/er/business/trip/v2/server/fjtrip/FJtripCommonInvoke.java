/*
 * Push call for FJ trip endpoints that need a token: the token travels inside the JSON payload and
 * is sent as a Bearer authorization header instead of in the body.
 */
package kd.fi.er.business.trip.v2.server.fjtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.business.trip.v2.server.gtrip.GtripOrgCreateInvoke;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class FJtripCommonInvoke extends PushInvoke {

    private static final Log logger = LogFactory.getLog(GtripOrgCreateInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public String httpPost(String url, Object o) {

        // o must be a JSONObject. access_token is taken out of that same object, so the caller's
        // payload loses the field and the body sent no longer contains it.
        JSONObject dataJson = (JSONObject) o;
        String access_token = dataJson.getString("access_token");
        dataJson.remove("access_token");

        return HttpRetryServiceHelper.httpPostBearer(url,dataJson.toJSONString(),"Bearer " +access_token);
    }
}
