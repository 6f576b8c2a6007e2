/*
 * Resolves a project attribute to its trip control category through a cached map built from
 * enabled er_vehicle records. It then returns a shared service for accommodation or vehicle
 * control, creating each one only on first use. The three public sets group attribute codes by how
 * their limit is counted, for callers to check; getInstance does not read them.
 */
package kd.fi.er.business.tripstd.v2;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.tripstd.v2.imp.AmountModeControlServiceImp;
import kd.fi.er.business.tripstd.v2.imp.VehicleControlServiceImp;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.common.TripControlCategoryEnum;

/**
 * ,差旅标准,差补控制 服务工厂类
 *
 */
public class TripStandControlServiceFactory {

    /**
     *  包含该属性的控制按次控制
     */
    public static final Set<String> subsidyAttibute = Collections.unmodifiableSet(Sets.newHashSet(
            "1",
            "9",
            "10"));

    /**
     *  包含该属性的控制按人/间夜控制
     */
    public static final Set<String> accModitionAttibute = Collections.unmodifiableSet(Sets.newHashSet(
            "5"));

    /**
     *  包含该属性的控制按天数控制
     */
    public static final Set<String> daysControlAttibute = Collections.unmodifiableSet(Sets.newHashSet(
            "1",
            "5",
            "9",
            "10"));

    /**
     * Left null until the first request for its category, then reused on every later call.
     */
    private static ITripStandControlService amountControlService;
    private static ITripStandControlService vehicleControlService;

    public static ITripStandControlService getInstance(String attribute){
        // An attribute missing from the map, for example one whose er_vehicle record is not
        // enabled, gives null here, and the method then returns null, so callers must handle null.
        String tripControlCategoryEnum = getTripControlEnum().get(attribute);
        if (TripControlCategoryEnum.ACCOMMODATION_CONTROL.getValue().equals(tripControlCategoryEnum)){
            if (amountControlService == null){
                amountControlService = new AmountModeControlServiceImp();
            }
            return amountControlService;
        } else if (TripControlCategoryEnum.VEHICLE_CONTROL.getValue().equals(tripControlCategoryEnum)){
            if (vehicleControlService == null){
                vehicleControlService = new VehicleControlServiceImp();
            }
            return vehicleControlService;
        }
        // Reached also when the category is known but is neither accommodation nor vehicle
        // control.
        return null;
    }

    /**
     * 根据项目字段 获取对应的 管控模式枚举
     *
     * @return 【key=项目, value=管控模式枚举】
     */
    private static Map<String,String> getTripControlEnum() {
        // Stored in ActionLocalCache under a fixed region and key, so repeated lookups reuse one
        // map instead of running the query again while that cache keeps it.
        return (Map<String, String>) ActionLocalCache.get().get("TripStandControlServiceFactory",
                "1", () -> {
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper
                            .query("er_vehicle", "number,tripcontrol",
                                    new QFilter[]{new QFilter("enable", "=","1")});
                    Map<String,String> map = Maps.newHashMapWithExpectedSize(dynamicObjects.size());
                    // If two enabled records share a number, the one streamed later replaces the
                    // earlier in the map.
                    dynamicObjects.stream().forEach(v -> map.put(v.getString("number"), v.getString("tripcontrol")));
                    return map;
                });
    }
}
