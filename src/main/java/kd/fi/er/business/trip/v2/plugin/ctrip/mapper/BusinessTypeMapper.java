/*
 * Translates trip business types between BusinessType and two external schemes: localized text
 * labels (system A) and integer codes (system B). System B has a separate code table used when the
 * server is the DIDI supplier. The integer tables and the system B reverse table are filled once
 * in the static initializer. The system A tables are refilled on every call to fromSystemA or
 * toSystemA, so their keys follow the labels ResManager returns at that moment. Any lookup without
 * an entry returns null. The A methods are instance methods and the B methods are static, so
 * callers need an instance only for system A.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip.mapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * 各系统间的业务类型映射
 *
 */
public class BusinessTypeMapper {

    /**
     * Label-to-type table for system A; it stays empty until the first fromSystemA call fills it.
     */
    private static final Map<String, BusinessType> systemAMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Standard system B codes, where domestic and international codes collapse to one type. For
     * example, 1 and 5 both give HOTEL, and 1111 and 2222 give VALUE_ADDED and OTHER.
     */
    private static final Map<Integer, BusinessType> systemBMap = new HashMap<>();
    /**
     * Codes used when the server is DIDI. Codes 1 to 6 are the same numbers as in systemBMap, but
     * each resolves to a DD_ type that keeps domestic and international apart. It also holds 7 and
     * 9, which systemBMap lacks.
     */
    private static final Map<Integer, BusinessType> systemBDIDIMap = new HashMap<>();
    /**
     * Type-to-value table for toSystemA: the six general types get localized labels, while the DD_
     * types get fixed numeric strings.
     */
    private static final Map<BusinessType, String> systemAReverseMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Inverse of systemBMap for four types only; VALUE_ADDED, OTHER and all DD_ types have no
     * entry, so toSystemB returns null for them.
     */
    private static final Map<BusinessType, List<Integer>> systemBReverseMap = new HashMap<>();

    static {
        // 系统B的code映射
        systemBMap.put(1, BusinessType.HOTEL); // 酒店
        systemBMap.put(5, BusinessType.HOTEL); // 国际酒店
        systemBMap.put(2, BusinessType.PLANE); // 机票
        systemBMap.put(4, BusinessType.PLANE); // 国际机票
        systemBMap.put(6, BusinessType.TRAIN); // 火车票
        systemBMap.put(3, BusinessType.VEHICLE); // 用车
        systemBMap.put(1111, BusinessType.VALUE_ADDED); // 增值
        systemBMap.put(2222, BusinessType.OTHER); // 其他


        systemBDIDIMap.put(1, BusinessType.DD_HOTEL); // 滴滴酒店
        systemBDIDIMap.put(5, BusinessType.DD_INTER_HOTEL);// 国际酒店
        systemBDIDIMap.put(2, BusinessType.DD_PLANE); // 滴滴机票
        systemBDIDIMap.put(4, BusinessType.DD_INTER_PLANE); // 滴滴国际机票
        systemBDIDIMap.put(6, BusinessType.DD_TRAIN); // 滴滴火车票
        systemBDIDIMap.put(3, BusinessType.DD_VEHICLE); // 滴滴用车
        systemBDIDIMap.put(9, BusinessType.DD_DESIGNATED_DRIVING); //滴滴代驾
        systemBDIDIMap.put(7, BusinessType.DD_TAXI); // 滴滴出租车


        // 系统B的type映射
        systemBReverseMap.put(BusinessType.HOTEL, Arrays.asList(1, 5));
        systemBReverseMap.put(BusinessType.PLANE, Arrays.asList(2, 4));
        systemBReverseMap.put(BusinessType.TRAIN, Collections.singletonList(6));
        systemBReverseMap.put(BusinessType.VEHICLE, Collections.singletonList(3));
    }


    /**
     * Refills the label table before each lookup, so value must exactly match a label as loaded
     * now, or null is returned; DD_ types can never come out of this method.
     */
    public BusinessType fromSystemA(String value) {

        systemAMap.put(ResManager.loadKDString("酒店", "TripOrderUtil_4", "fi-er-business", new Object[0]), BusinessType.HOTEL);
        systemAMap.put(ResManager.loadKDString("机票", "TripOrderUtil_2", "fi-er-business", new Object[0]), BusinessType.PLANE);
        systemAMap.put(ResManager.loadKDString("火车票", "TripOrderUtil_3_1", "fi-er-business", new Object[0]), BusinessType.TRAIN);
        systemAMap.put(ResManager.loadKDString("用车", "TripOrderUtil_5", "fi-er-business", new Object[0]), BusinessType.VEHICLE);
        systemAMap.put(ResManager.loadKDString("增值", "TripOrderUtil_6", "fi-er-business", new Object[0]), BusinessType.VALUE_ADDED);
        systemAMap.put(ResManager.loadKDString("其他", "TripOrderUtil_7", "fi-er-business", new Object[0]), BusinessType.OTHER);

        return systemAMap.get(value);
    }

    /**
     * Never consults the DIDI table; for example, 4 gives PLANE and 7 gives null.
     */
    public static BusinessType fromSystemB(int value) {
        return systemBMap.get(value);
    }

    /**
     * Uses the DIDI table only when server equals the DIDI constant's name; a null or any other
     * server falls back to the standard table. For example, 4 with the DIDI name gives
     * DD_INTER_PLANE, while 4 with another server gives PLANE.
     */
    public static BusinessType fromSystemB(int value, String server) {
        if (Supplier.DIDI.name().equals(server)) {
            return systemBDIDIMap.get(value);
        }
        return systemBMap.get(value);
    }

    /**
     * Rebuilds the reverse table on each call, then looks up type; a null type yields null. For
     * DD_ types the result is a fixed code rather than a label, for example DD_HOTEL gives 201.
     */
    public String toSystemA(BusinessType type) {

        systemAReverseMap.put(BusinessType.HOTEL, ResManager.loadKDString("酒店", "TripOrderUtil_4", "fi-er-business", new Object[0]));
        systemAReverseMap.put(BusinessType.PLANE, ResManager.loadKDString("机票", "TripOrderUtil_2", "fi-er-business", new Object[0]));
        systemAReverseMap.put(BusinessType.TRAIN, ResManager.loadKDString("火车票", "TripOrderUtil_3_1", "fi-er-business", new Object[0]));
        systemAReverseMap.put(BusinessType.VEHICLE, ResManager.loadKDString("用车", "TripOrderUtil_5", "fi-er-business", new Object[0]));
        systemAReverseMap.put(BusinessType.VALUE_ADDED, ResManager.loadKDString("增值", "TripOrderUtil_6", "fi-er-business", new Object[0]));
        systemAReverseMap.put(BusinessType.OTHER, ResManager.loadKDString("其他", "TripOrderUtil_7", "fi-er-business", new Object[0]));
        // 滴滴业务类型编码
        systemAReverseMap.put(BusinessType.DD_VEHICLE, "1");
        systemAReverseMap.put(BusinessType.DD_PLANE, "202");
        systemAReverseMap.put(BusinessType.DD_HOTEL, "201");
        systemAReverseMap.put(BusinessType.DD_INTER_HOTEL, "204");
        systemAReverseMap.put(BusinessType.DD_TRAIN, "203");
        systemAReverseMap.put(BusinessType.DD_DESIGNATED_DRIVING, "40");
        systemAReverseMap.put(BusinessType.DD_TAXI, "100");
        systemAReverseMap.put(BusinessType.DD_INTER_PLANE,"205");

        return systemAReverseMap.get(type);
    }

    /**
     * Returns the stored list, not a copy; Arrays.asList and singletonList give fixed-size lists,
     * so callers cannot add or remove codes.
     */
    public static List<Integer> toSystemB(BusinessType type) {
        return systemBReverseMap.get(type);
    }
}
