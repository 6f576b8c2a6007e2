/*
 * Builds comma-joined strings for syncing a vehicle request bill: employee numbers taken from a
 * configured field and, if a sync setting allows it, the creator, plus city ids resolved through
 * TripCityUtil. Both public methods read the bill from the map under "bill" and return null
 * without it. City resolution goes through an action-local cache keyed by the id set and the trace
 * id.
 */
package kd.fi.er.business.trip.v2.plugin.dailyvehiclebill;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang.StringUtils;

/**
 * 日常用车申请单
 */
public class DailyVehicleBillPlugin {

    /**
     * 获取员工编码，多个以逗号分隔
     */
    public Object getEmployeeIDByBill(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject dailyVehicleBill = (DynamicObject) map.get("bill");
        if (null == dailyVehicleBill) {
            return null;
        }
        // The set removes duplicates, so a creator who is also the field's employee appears once.
        // A HashSet does not keep insertion order in the joined string.
        Set<String> numbers = new HashSet<>(8);
        String billfield = map.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(dailyVehicleBill, billfield);
        if (null != fieldValue && !fieldValue.toString().trim().isEmpty()) {  //业务中的员工
            numbers.add(fieldValue.toString());
        }
        Boolean isdoc = TripSyncConfigUtil.getBoolean("ctrip_reqbill_DocumentMaker"); //是否拉取单据创建人
        if (isdoc) { //业务单创建人
            Object creatorNumber = TripCommonUtil.getDValueByfield(dailyVehicleBill, "creator.number");
            if (null != creatorNumber && !creatorNumber.toString().trim().isEmpty()) {
                numbers.add(creatorNumber.toString());
            }
        }
        return StringUtils.join(numbers, ",");
    }


    /**
     * 获取城市id，多个以逗号分隔
     */
    public Object getCityIdStrByBill(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject bill = (DynamicObject) map.get("bill");
        if (null == bill) {
            return null;
        }
        String billfield = map.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(bill, billfield);
        Set<Long> cityIds = new HashSet<>(16);
        // A null or empty field leaves the empty set, which is still passed on to the city lookup.
        if (fieldValue != null && !fieldValue.toString().isEmpty()) {
            cityIds = getCityIdInfo(fieldValue);
        }
        // cityIds can be reassigned above, so the lambda needs this effectively final copy.
        Set<Long> finalCityIds = cityIds;
        // The key is the set's text joined with the trace id. Repeat calls in one trace with the
        // same ids can then reuse the result, and TripCityUtil.getCityIds runs only through the
        // supplier.
        Set<String> cityCodeAndIds = (Set<String>) ActionLocalCache.get().get("kd.fi.er.business.trip.v2.plugin.dailyvehiclebill.DailyVehicleBillPlugin.getCityIdStrByBill", cityIds + tripSyncLogParam.getTraceid(), () -> TripCityUtil.getCityIds(finalCityIds));
        return StringUtils.join(cityCodeAndIds, ",");
    }


    /**
     * 获取城市id信息
     */
    private Set<Long> getCityIdInfo(Object value) {
        // Only array values yield ids, and only Long elements are kept. The LinkedHashSet keeps
        // the array's order and drops repeated ids.
        if (value instanceof Object[]) {
            Object[] os = (Object[]) value;
            Set<Long> ids = new LinkedHashSet<>(os.length);
            for (Object o : os) {
                if (o instanceof Long) {
                    ids.add(Long.valueOf(o.toString()));
                }
            }
            return ids;
        }
        // Any value that is not an array gives an empty, modifiable set.
        return new HashSet<>();
    }

}
