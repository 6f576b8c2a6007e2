/*
 * Chooses which trip row of a travel request an order bill belongs to and returns that row's
 * primary key. match returns early on zero or one row. Otherwise it asks the subclass hooks for
 * all-city, partial-city and date maps, builds the traveler map itself, and passes all four to
 * TripMatcher. If that yields nothing, the first row is used. Overridable helpers read trip
 * fields, normalize city names and format dates as day strings for the hooks to compare.
 */
package kd.fi.er.business.trip.util.order.gettripid;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.util.order.TripMatcher;

public abstract class GetOrderBillTripId {

    private static final Log logger = LogFactory.getLog(GetOrderBillTripId.class);

    /**
     * orderBill must be non-null, because its oabillnum is read for logging and its fields are
     * read by the hooks. Returns null only when tripColl is null or empty; otherwise it returns a
     * row's primary key.
     */
    public Object match(DynamicObject orderBill, DynamicObjectCollection tripColl) {
        if (tripColl == null || tripColl.size() == 0) {
            // 没有行程分录
            logger.info(
                "商旅集成,匹配行程tripid,出差申请单号行程分录为空,出差单号:" + orderBill.getString("oabillnum"));
            return null;
        }
        if (tripColl.size() == 1) {
            // A single row needs no matching, so the hooks are never called for it.
            return tripColl.get(0).getPkValue();
        }
        // 无论是否有用户申请单，都需要收集全城市、部分城市的申请单映射
        Map<Object, Object> matchAllCityMapping = (Map<Object, Object>)matchAllCity(orderBill, tripColl);
        Map<Object, Object> locationTripMapping = (Map<Object, Object>)matchCity(orderBill, tripColl);
        Map<Object, Object> dateTripMapping = (Map<Object, Object>)matchDate(orderBill, tripColl);
        // Built here rather than by a hook. It is empty, not null, when no row lists the traveler,
        // and TripMatcher treats the two the same way.
        Map<Object, Object> userTripMapping = matchTraveler(orderBill, tripColl);

        // 使用新的匹配策略
        TripMatcher tripMatcher = new TripMatcher(userTripMapping, matchAllCityMapping, locationTripMapping, dateTripMapping);
        Object pk = tripMatcher.findBestMatch();
        
        // 兜底
        if (pk == null) {
            // Reached when no map produced a non-null id, for example when every hook returned an
            // empty map and no row lists the traveler.
            pk = tripColl.get(0).getPkValue();
        }
        return pk;
    }
    
    /**
     * 获取匹配行程id
     * 优先级为用户 > 全城市&日期 > 全城市 > 部分城市&日期 > 部分城市 > 日期
     *
     * @param allCityMapping 城市完全一致的申请单号map
     */
    private Object getMatchedTripId(Map<Object,Object> locationTripMapping,
        Map<Object,Object> dateTripMapping,
            Map<Object,Object> userTripMapping, Map<Object,Object> allCityMapping) {
        Object result = null;
        if(userTripMapping != null && userTripMapping.size() != 0){
            // mapping中的tripid优先级顺序
            Object[] tripId = new Object[6];
            for(Map.Entry<Object,Object> entry : userTripMapping.entrySet()){
                if(tripId[0] != null){
                    break; //跳出整个循环
                }
                Object tempTripId = entry.getKey();
                if(tempTripId == null){
                    continue;
                }
                if(tripId[5] == null){
                    tripId[5] = tempTripId;
                }
                if(allCityMapping != null&&allCityMapping.get(tempTripId) != null && dateTripMapping != null &&dateTripMapping.get(tempTripId) != null){
                    tripId[0] = tempTripId;
                    continue;
                }
                if(tripId[1] == null && locationTripMapping != null &&locationTripMapping.get(tempTripId) != null && dateTripMapping != null &&dateTripMapping.get(tempTripId) != null){
                    tripId[1] = tempTripId;
                    continue;
                }
                if(tripId[2] == null && allCityMapping != null&&allCityMapping.get(tempTripId) != null){
                    tripId[2] = tempTripId;
                    continue;
                }
                if(tripId[3] == null &&  locationTripMapping != null &&locationTripMapping.get(tempTripId) != null){
                    tripId[3] = tempTripId;
                    continue;
                }
                if(tripId[4] == null && dateTripMapping != null &&dateTripMapping.get(tempTripId) != null){
                    tripId[4] = tempTripId;
                    continue;
                }
            }
            result = tripId[0] != null ? tripId[0] : tripId[1] != null ? tripId[1] : tripId[2] != null ? tripId[2] : tripId[3] != null ? tripId[3] : tripId[4] != null ? tripId[4] : tripId[5];
            return result;
        }
        if(allCityMapping != null && allCityMapping.size() > 0){
            Object[] tripId = new Object[2];
            for(Map.Entry<Object,Object> entry : allCityMapping.entrySet()){
                if(tripId[0] != null){
                    break; //跳出整个循环
                }
                Object tempTripId = entry.getKey();
                if(tempTripId == null){
                    continue;
                }
                if(tripId[1] == null){
                    tripId[1] = tempTripId;
                }
                if(dateTripMapping != null && dateTripMapping.get(tempTripId) != null){
                    tripId[0] = tempTripId;
                }
            }
            result = tripId[0] != null ? tripId[0] : tripId[1];
            return result;
        }
        if(locationTripMapping != null && locationTripMapping.size() > 0){
            Object[] tripId = new Object[2];
            for(Map.Entry<Object,Object> entry : locationTripMapping.entrySet()){
                if(tripId[0] != null){
                    break; //跳出整个循环
                }
                Object tempTripId = entry.getKey();
                if(tempTripId == null){
                    continue;
                }
                if(tripId[1] == null){
                    tripId[1] = tempTripId;
                }
                if(dateTripMapping != null && dateTripMapping.get(tempTripId) != null){
                    tripId[0] = tempTripId;
                }
            }
            result = tripId[0] != null ? tripId[0] : tripId[1];
            return result;
        }
        if(dateTripMapping != null && dateTripMapping.size() > 0){
            for(Map.Entry<Object, Object> entry : dateTripMapping.entrySet()){
                if(result != null){
                    return result;
                }
                result = entry.getKey();
            }
            return result;
        }
        return result;
    }

    /**
     * Hook returning a map keyed by trip row primary key for rows that match some of the order's
     * cities, or null.
     */
    protected abstract Object matchCity(DynamicObject orderBill, DynamicObjectCollection tripColl);

    /**
     * Hook with the same contract for rows whose dates match the order. TripMatcher counts a row
     * as dated only when its value in this map is non-null.
     */
    protected abstract Object matchDate(DynamicObject orderBill, DynamicObjectCollection tripColl);

    /**
     * Resolves the traveler id from the property named by getTravelerPropName and maps each
     * matching row's primary key to itself. Returns null when the property or tripColl is missing,
     * or when the property has an unsupported type.
     */
    protected Map<Object, Object> matchTraveler(DynamicObject bizBill, DynamicObjectCollection tripColl) {
        Object user = bizBill.get(getTravelerPropName());
        if (user == null || tripColl == null || tripColl.size() == 0) {
            return null;
        }
        // 使用人id
        Object userPkValue;
        if (user instanceof DynamicObject) {
            userPkValue = ((DynamicObject)user).getPkValue();
        } else if (user instanceof Long) {
            userPkValue = user;
        } else if (user instanceof String) {
            // A non-numeric string makes Long.valueOf throw NumberFormatException, which
            // propagates to match.
            userPkValue = Long.valueOf(user.toString());
        } else {
            return null;
        }

        // pk ends up holding the last matching key and is used only by the log line, which reports
        // success when at least one row matched.
        Object pk = null;
        Map<Object,Object> result = new HashMap<>();
        for (DynamicObject trip : tripColl) {
            if(isContainsTraver(userPkValue, trip)){
                // 记录包含该使用人的行程
                pk = trip.getPkValue();
                result.put(pk, pk);
            }
        }
        logger.info(String.format("商旅集成,匹配行程tripid,订单[oabillnum=%s, 使用人=%s], 匹配使用人[%s]",
            bizBill.getString("oabillnum"), userPkValue,pk == null ? "失败" : "成功" ));
        return result;
    }

    /**
     * Overridable so that an order type can read the traveler from a different property.
     */
    protected String getTravelerPropName() {
        return "sourcetravelerid";
    }

    /**
     * Scans the row's travelers entries and compares the boxed long from fbasedataid_id using
     * equals. The resolved traveler id therefore counts as a match only when it is a Long of equal
     * value.
     */
    private boolean isContainsTraver(Object userPkValue,DynamicObject trip){
        DynamicObjectCollection travelers = trip.getDynamicObjectCollection("travelers");
        for (int i = 0; i < travelers.size(); i++) {
            if (userPkValue.equals(travelers.get(i).getLong("fbasedataid_id"))) {
                return true;
            }
        }
        return false;
    }

    protected String getFromCityByTrip(DynamicObject trip) {
        // Null when the row has no from reference; otherwise the referenced name is passed through
        // fixCity. getToCityByTrip does the same for the to reference.
        return trip.get("from") == null ? null : fixCity(trip.getString("from.name"));
    }

    protected String getToCityByTrip(DynamicObject trip) {
        return trip.get("to") == null ? null : fixCity(trip.getString("to.name"));
    }

    protected String getStartDateByTrip(DynamicObject trip) {
        // Null for a missing date, otherwise a yyyy-MM-dd string, so two times on the same day
        // compare equal as strings; getEndDateByTrip does the same for enddate.
        return trip.getDate("startdate") == null ? null : date2Str(trip.getDate("startdate"));
    }

    protected String getEndDateByTrip(DynamicObject trip) {
        return trip.getDate("enddate") == null ? null : date2Str(trip.getDate("enddate"));
    }

    protected String date2Str(Date date) {
        // A new formatter is created per call, because a SimpleDateFormat instance keeps mutable
        // state and is not thread-safe. It uses the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    protected String fixCity(String cityname) {
        // Turns null into an empty string, then removes every occurrence of each localized suffix
        // in turn, treating the loaded text as a regular expression. For example, 杭州市 becomes 杭州.
        return cityname == null ? ""
            : cityname.replaceAll(ResManager.loadKDString("市", "EGetOrderBillTripId_0", "fi-er-business", new Object[0]), "")
                .replaceAll(ResManager.loadKDString("区", "EGetOrderBillTripId_1", "fi-er-business", new Object[0]), "")
                .replaceAll(ResManager.loadKDString("县", "EGetOrderBillTripId_2", "fi-er-business", new Object[0]), "")
                .replaceAll(ResManager.loadKDString("自治区", "EGetOrderBillTripId_3", "fi-er-business", new Object[0]),
                    "");
    }
    
    /**
     * 全城市匹配方法
     */
    protected abstract Object matchAllCity(DynamicObject orderBill, DynamicObjectCollection tripColl);
}
