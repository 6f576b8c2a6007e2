/*
 * Hotel variant of the single-record distribution push. Before the inherited re-signing, it
 * replaces the price_json, order_rooms and night_prices arrays with what Er.objToJson returns for
 * them. It keeps the same one-shot paging.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.utils.Er;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DtripHotelDistributionCommonInvoke extends DtripDistributionCommonInvoke {

    @Override
    public Object execute(Map<String, Object> params){

        return super.execute(params);
    }

    @Override
    public Object batpush(Object data) {
        // Input that is not a JSONObject is returned unchanged, without signing or pushing.
        if (!( data instanceof  JSONObject)) {
            return data;
        }
        JSONObject requestJson = (JSONObject)data;
        //修改json的传输类型
        if(null != requestJson.get("price_json")){
            JSONArray price_json = requestJson.getJSONArray("price_json");
            requestJson.put("price_json", Er.objToJson(price_json));
        }
        if(null != requestJson.get("order_rooms")){
            JSONArray order_rooms = requestJson.getJSONArray("order_rooms");
            requestJson.put("order_rooms",Er.objToJson(order_rooms));
        }
        if(null != requestJson.get("night_prices")){
            JSONArray night_prices = requestJson.getJSONArray("night_prices");
            requestJson.put("night_prices",Er.objToJson(night_prices));
        }
        // Passes the same object, now changed in place, so the parent signs over the replaced
        // values.
        return super.batpush(data);
    }

    @Override
    public Object querycriteria() {
        DynamicObject fieldmap = (DynamicObject) params.get("fieldmap");
        // The first call stores pageIndex 1 and returns a one-element array. Every later call
        // finds pageIndex set and returns null, which ends paging.
        if (null != concurrentHashMap.get("pageIndex")) {
            tripSyncLogParam.setMessage("");
            return null;
        }
        concurrentHashMap.put("pageIndex", 1);
        return new DynamicObject[] {fieldmap};
    }

}
