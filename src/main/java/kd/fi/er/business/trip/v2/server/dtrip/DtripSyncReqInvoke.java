/*
 * Pushes requisition data through DtripPushCommonInvoke. Before each batch push, an itinerary that
 * does not end where it started gets a return trip appended. The travel detail is then sent as a
 * JSON string. After the first execute, the same params map is reused for a follow-up update
 * invocation.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DtripSyncReqInvoke extends DtripPushCommonInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
        Object execute = super.execute(params);
        // updateflag stops the update call from repeating. The first call sets it to true on the
        // caller's map, then invokes the D_SYNCREQINTER_UPDATE mapping with that map, so any later
        // execute with these params skips this block.
        if (null == params.get("updateflag")) {
            params.put("updateflag", true);
            TripCommonUtil.invoke(Supplier.DIDI.getValue(), null, null, TripMappingNumber.D_SYNCREQINTER_UPDATE.getCode(), params);
        }
        return execute;
    }

    @Override
    public Object batpush(Object t) {
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(t));
        // 行程未回到出发城市时，补充一段从最后目的城市返回出发城市的行程
        if (null != jsonObject.get("travel_detail")) {
            JSONObject travelDetail = jsonObject.getJSONObject("travel_detail");
            if (null != travelDetail.get("trips")) {
                JSONArray trips = travelDetail.getJSONArray("trips");
                // Needs at least two trips. For example, trips A→B and B→C get a C→A trip
                // appended. Its start and end dates are both the last trip's end_date, and it
                // copies the last trip's trip_type.
                if (trips.size() > 1 && !trips.getJSONObject(0).getString("departure_city").equals(trips.getJSONObject(trips.size() - 1).getString("destination_city"))) {
                    JSONObject tripObj = new JSONObject();
                    tripObj.put("departure_city_id", trips.getJSONObject(trips.size() - 1).getString("destination_city_id"));
                    tripObj.put("destination_city_id", trips.getJSONObject(0).getString("departure_city_id"));
                    tripObj.put("departure_city", trips.getJSONObject(trips.size() - 1).getString("destination_city"));
                    tripObj.put("destination_city", trips.getJSONObject(0).getString("departure_city"));
                    tripObj.put("start_date", trips.getJSONObject(trips.size() - 1).getString("end_date"));
                    tripObj.put("end_date", trips.getJSONObject(trips.size() - 1).getString("end_date"));
                    tripObj.put("trip_type", trips.getJSONObject(trips.size() - 1).getString("trip_type"));
                    trips.add(tripObj);
                }
                // This happens whenever trips is present, even when no trip was appended.
                // travel_detail is replaced by its JSON text.
                jsonObject.put("travel_detail", travelDetail.toString());
            }
        }
        return super.batpush(jsonObject);
    }
}
