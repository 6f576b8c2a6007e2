/*
 * Holds the outcome of comparing two sets of travel records: pairs to update, records to add and
 * records to delete. compareDetail decides whether two TravelRecords match by calling, through
 * reflection, the public getters named in DIFF_COMPARE_FIELDS. Dates match by calendar day,
 * vehicles as comma-separated sets, and all other fields with Objects.equals. getAllRecord
 * collects the first record of each update pair and every added record, leaving deleted ones out.
 * fastjson serialises updateRecord under the name updateRecord.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.fi.er.business.travelmatch.model.TravelRecord;

public class TravelRecordMap implements Serializable {

    /**
     * 需更改的行程记录
     */
    @JSONField(name = "updateRecord")
    private List<TravelRecord[]> updateRecord;

    /**
     * 新增行程
     */
    private List<TravelRecord> addNewRecord;

    /**
     * 被删除的行程
     */
    private List<TravelRecord> deleteRecord;

    public TravelRecordMap(List<TravelRecord[]> updateRecord, List<TravelRecord> addNewRecord, List<TravelRecord> deleteRecord) {
        this.updateRecord = updateRecord;
        this.addNewRecord = addNewRecord;
        this.deleteRecord = deleteRecord;
    }

    public TravelRecordMap() {
    }

    // 需要比较的字段名
    private static final Set<String> DIFF_COMPARE_FIELDS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                    "getStartDate",
                    "getEndDate",
                    "getFromCity",
                    "getToCity",
                    "getTravelers",
                    "getVehicles")));

    /**
     * 比较对象，检查源对象在设置的比较项上是否都与目标对象相同
     *
     * @param srcRecord 源记录
     * @param tarRecord 目标记录
     * @return boolean 返回比较结果
     */
    public static boolean compareDetail(TravelRecord srcRecord, TravelRecord tarRecord) {

        // A null on either side gives false, even when both are null.
        if (srcRecord == null || tarRecord == null) {
            return false;
        }
        boolean allSame = true;
        // Only public getters whose names are in DIFF_COMPARE_FIELDS are compared. A listed name
        // with no matching public getter is silently ignored, so renaming a getter quietly removes
        // it from the comparison.
        Method[] methods = TravelRecord.class.getMethods();

        for (Method method : methods) {
            // 过滤get方法，并且为设置的比较项
            if (method.getName().startsWith("get") && method.getParameterCount() == 0
                && DIFF_COMPARE_FIELDS.contains(method.getName())) {
                try {
                    Object srcValue = method.invoke(srcRecord);
                    Object tarValue = method.invoke(tarRecord);
                    boolean equal;
                    // Date类型特殊处理：只比较年月日
                    if (srcValue instanceof Date && tarValue instanceof Date) {
                        equal = isSameDay((Date) srcValue, (Date) tarValue);
                    }
                    // Vehicles特殊处理：按逗号分割后比较，忽略顺序和空项
                    else if ("getVehicles".equals(method.getName())) {
                        // This cast assumes getVehicles returns a String; any other return type
                        // would throw ClassCastException here.
                        equal = isSameVehicles((String) srcValue, (String) tarValue);
                    } else {
                        equal = Objects.equals(srcValue, tarValue);
                    }

                    // The loop does not stop at the first difference, so every listed getter is
                    // always invoked.
                    if (!equal) {
                        allSame = false;
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // Reflection failures are rethrown unchecked with the getter's name, so
                    // callers never see a partial result.
                    throw new RuntimeException("invoke exception " + method.getName(), e);
                }
            }
        }
        return allSame;
    }

    /**
     * 判断两个Vehicles字符串是否相同（忽略顺序和空项）
     * 按逗号分割，去除空字符串后作为集合比较
     * @param s1 字符串1
     * @param s2 字符串2
     * @return true-相同，false-不同
     */
    private static boolean isSameVehicles(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return true;
        }
        if (s1 == null || s2 == null) {
            return false;
        }
        // 按逗号分割，去除空字符串
        Set<String> set1 = new HashSet<>(Arrays.asList(s1.split(",")));
        set1.remove("");
        Set<String> set2 = new HashSet<>(Arrays.asList(s2.split(",")));
        set2.remove("");
        return set1.equals(set2);
    }

    /**
     * 判断两个日期是否是同一天（仅比较年月日）
     * @param d1 日期1
     * @param d2 日期2
     * @return true-同一天，false-不同天
     */
    private static boolean isSameDay(Date d1, Date d2) {
        if (d1 == null || d2 == null) {
            // Two nulls count as the same day; exactly one null does not.
            return d1 == d2;
        }
        // Fields are read in the default time zone, so the result depends on the server's zone.
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(d1);
        c2.setTime(d2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    public List<TravelRecord[]> getUpdateRecord() {
        return updateRecord;
    }

    public List<TravelRecord> getAddNewRecord() {
        return addNewRecord;
    }

    public List<TravelRecord> getDeleteRecord() {
        return deleteRecord;
    }

    public void setUpdateRecord(List<TravelRecord[]> updateRecord) {
        this.updateRecord = updateRecord;
    }

    public void setAddNewRecord(List<TravelRecord> addNewRecord) {
        this.addNewRecord = addNewRecord;
    }

    public void setDeleteRecord(List<TravelRecord> deleteRecord) {
        this.deleteRecord = deleteRecord;
    }

    public List<TravelRecord> getAllRecord() {
        // The size of 8 is only a starting capacity; the list still grows as needed.
        List<TravelRecord> allRecords = Lists.newArrayListWithExpectedSize(8);
        if (updateRecord != null) {
            for (TravelRecord[] records : updateRecord) {
                // Null or empty update arrays are skipped, and only index 0 of each array is
                // included.
                if (records != null && records.length >= 1) {
                    allRecords.add(records[0]);
                }
            }
        }
        if (addNewRecord != null) {
            allRecords.addAll(addNewRecord);
        }
        return allRecords;
    }
}
