/*
 * Works out trip-sync values from the bill that callers put in the map under "bill": an
 * earliest-date begin time, an end time that adds the day counts of the expense rows to that date,
 * and a staff list. Callers get the shared instance through getInstance. Each public method
 * rereads "bill" on its own and returns null when it is absent, so the methods can be called in
 * any order. The private helpers read a configurable field named by the "billfield" map entry
 * instead of a fixed one.
 */
package kd.fi.er.business.trip.v2.plugin.dailyapply;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 日常申请单
 */
public class DailyApplyBillPlugin {

    private static final Log logger = LogFactory.getLog(DailyApplyBillPlugin.class);

    /**
     * 单例持有类
     */
    private static class loadClass {
        /**
         * The holder class is initialised only on the first getInstance call, and JVM class
         * initialisation ensures every caller sees this one instance.
         */
        private static DailyApplyBillPlugin service = new DailyApplyBillPlugin();
    }

    public static DailyApplyBillPlugin getInstance() {
        return loadClass.service;
    }

    /**
     * 获取开始时间   -- 取费用页签中最早的发生日期
     */
    public Object getBeginTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject bill = (DynamicObject) map.get("bill");
        if (null == bill) {
            return null;
        }
        DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("expenseentryentity");
        // Rows without a happendate are dropped before sorting, because Comparator.comparing would
        // throw on a null key. findFirst after an ascending sort yields the earliest date.
        Optional<DynamicObject> first = dynamicObjectCollection.stream().filter(v -> v.getDate("happendate") != null).sorted(Comparator.comparing(e -> e.getDate("happendate"))).findFirst();
        // A bill whose expense rows all lack a date gives an empty string, not null; null is kept
        // for a missing bill.
        String beginTime = first.isPresent() ? TripCommonUtil.date2TimeStamp(first.get().getDate("happendate"), "yyyy-MM-dd HH:mm:ss") : "";
        return beginTime;
    }

    /**
     * 获取结束时间 ---    费用页签中最早的发生日期   + 所有分录天数之和
     */
    public String getEndTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject bill = (DynamicObject) map.get("bill");
        if (null == bill) {
            return null;
        }
        DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("expenseentryentity");
        Optional<DynamicObject> first = dynamicObjectCollection.stream().filter(v -> v.getDate("happendate") != null).sorted(Comparator.comparing(e -> e.getDate("happendate"))).findFirst();
        if (!first.isPresent()) {
            return "";
        }
        // All rows are summed, including rows skipped above for having no happendate. For example,
        // rows with 2 and 3 days move the earliest date D to D+5.
        int daysnum = 0;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            daysnum += dynamicObject.getInt("daysnum");
        }
        Date date = TripCommonUtil.addDayByDate(first.get().getDate("happendate"), daysnum);
        return TripCommonUtil.date2TimeStamp(date, "yyyy-MM-dd HH:mm:ss");
    }


    /**
     * 获取  第一个（最早）时间
     */
    private String getMixTime(DynamicObject bill, Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // A missing "billfield" becomes an empty field path.
        String billfield = map.getOrDefault("billfield", "").toString();
        Object value = TripCommonUtil.getDValueByfield(bill, billfield);
        if (null == value) {
            return null;
        }
        List<Date> dates = new ArrayList<>(32);
        // Only an array value is read, and elements that are not Dates are skipped, so the minimum
        // is taken over the Date entries alone.
        if (value instanceof Object[]) {
            Object[] os = (Object[]) value;
            for (Object o : os) {
                if (o instanceof Date) {
                    dates.add((Date) o);
                }
            }
        }
        return TripCommonUtil.date2TimeStamp(Collections.min(dates), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 获取  最晚时间
     */
    private String getMaxTime(DynamicObject bill, Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        String billfield = map.getOrDefault("billfield", "").toString();
        Object value = TripCommonUtil.getDValueByfield(bill, billfield);
        if (value == null) {
            return null;
        }
        List<Date> dates = new ArrayList<>(32);
        if (value instanceof Object[]) {
            Object[] os = (Object[]) value;
            for (Object o : os) {
                if (o instanceof Date) {
                    dates.add((Date) o);
                }
            }
        }
        // The result is formatted as a date only, while getMixTime keeps the time of day.
        return TripCommonUtil.date2TimeStamp(Collections.max(dates), "yyyy-MM-dd");
    }

    /**
     * 获取制单人和申请人
     */
    public Object getOrderStaffs(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject bill = (DynamicObject) map.get("bill");
        if (null == bill) {
            return null;
        }
        JSONArray staffList = new JSONArray();
        DynamicObject creator = bill.getDynamicObject("creator");
        DynamicObject applier = bill.getDynamicObject("applier");
        //制单人
        if (creator != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("staffCode", creator.getString("number"));
            jsonObject.put("staffName", creator.getString("name"));
            staffList.add(jsonObject);
        }

        //申请人（与制单人相同时不重复添加）
        if (applier != null && (creator == null || !ErCommonUtils.getPk(creator).equals(ErCommonUtils.getPk(applier)))) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("staffCode", applier.getString("number"));
            jsonObject.put("staffName", applier.getString("name"));
            staffList.add(jsonObject);
        }

        return staffList;

    }


}
