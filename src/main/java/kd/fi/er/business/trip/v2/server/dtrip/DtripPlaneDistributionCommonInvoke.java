/*
 * Plane variant of the single-record push. When req_json is present, it is replaced with what
 * Er.objToJson returns for it before the parent re-signs. Input that is not a JSONObject is
 * returned untouched.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.fi.er.common.utils.Er;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DtripPlaneDistributionCommonInvoke extends DtripDistributionCommonInvoke {

    @Override
    public Object execute(Map<String, Object> params){
        return super.execute(params);
    }


    @Override
    public Object batpush(Object data) {
        if (!( data instanceof  JSONObject)) {
            return data;
        }
        JSONObject requestJson = (JSONObject)data;
        //修改req_json的传输类型
        if(null != requestJson.get("req_json")){
            JSONObject reqJson = requestJson.getJSONObject("req_json");
            requestJson.put("req_json",Er.objToJson(reqJson));
        }
        return super.batpush(data);
    }

}
