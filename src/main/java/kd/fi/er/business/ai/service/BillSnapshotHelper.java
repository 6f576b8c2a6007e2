/*
 * Turns a loaded bill into a nested LinkedHashMap snapshot by walking every property of its type
 * and recursing into entry collections, which become arrays of row maps. Scalar values are
 * converted by OpenApiSnapshotUtils.toReturnValue. In compact mode, ignored field names and empty
 * values are skipped while collecting. Afterwards each map first drops redundant "_id" keys, then
 * has reference objects reduced to their name and decimal strings trimmed. That order matters:
 * dedupIdSuffix detects redundancy by finding a JSONObject under the base key, and compactInPlace
 * replaces those objects with plain strings.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据快照构建共用工具类
 */
public final class BillSnapshotHelper {
    private static final Log logger = LogFactory.getLog(BillSnapshotHelper.class);

    /** 快照中要过滤掉的无意义字段（区分大小写比较） */
    private static final Set<String> OMIT_FIELDS;

    static {
        // The set is wrapped as unmodifiable below, so any later attempt to add a name throws
        // instead of silently changing the filter.
        Set<String> s = new HashSet<>(Arrays.asList(
                "multilanguagetext",
                "tel", "createtime", "modifytime", "creator",
                "imageno"
        ));
        OMIT_FIELDS = Collections.unmodifiableSet(s);
    }

    private BillSnapshotHelper() {}

    /**
     * 判断 key（字段名 或 字段名_id）是否属于无意义字段，需要从快照中过滤。
     * <p>
     * 规则：
     * - 字段名本身在 OMIT_FIELDS 中 → 过滤
     * - 字段名以 _id 结尾，去掉后缀后的基名在 OMIT_FIELDS 中 → 过滤
     * </p>
     */
    static boolean isOmittedKey(String key) {
        if (OMIT_FIELDS.contains(key)) {
            return true;
        }
        // The length check keeps the bare key "_id" from being reduced to an empty base name; for
        // example "creator_id" becomes "creator", which is in the set, so it returns true.
        if (key.length() > 3 && key.endsWith("_id")) {
            return OMIT_FIELDS.contains(key.substring(0, key.length() - 3));
        }
        return false;
    }

    /**
     * 快照追加公共方法：加载指定单据并将快照放入结果 Map。
     *
     * @param result 返回结果 Map，快照将放入 key "billSnapshot"
     * @param billId 单据ID（字符串形式）
     * @param formId 单据表单ID
     */
    public static void appendSnapshot(Map<String, Object> result, String billId, String formId) {
        try {
            // A non-numeric billId throws here and is caught below; a bill that is not found
            // leaves result without a "billSnapshot" key.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.parseLong(billId), formId);
            if (bill != null) {
                result.put("billSnapshot", buildSnapshot(bill));
            }
        } catch (Exception e) {
            // Any failure, including one inside buildSnapshot, is only logged, and result keeps
            // whatever it already held.
            logger.warn("appendSnapshot failed, billId={}, formId={}", billId, formId, e);
            // 快照失败降级，不影响主流程
        }
    }

    /**
     * 从 DynamicObject 构建单据快照，使用 compact 模式。
     *
     * @param dataEntity 单据 DynamicObject
     * @return 递归遍历实体所有字段的快照 Map（已过滤无意义字段，已去除数值末尾零）
     */
    public static Map<String, Object> buildSnapshot(DynamicObject dataEntity) {
        return buildSnapshot(dataEntity, true);
    }

    /**
     * 构建单据快照，可选 compact 模式（空值字段与无意义字段过滤、数值尾部 0 去除、冗余字段合并）。
     * <p>
     * compact 过滤包含：过滤 null、JSONObject id 为空或为 0、数值 0、布尔 false、无意义字段等。
     * 此外还会在 compactInPlace 中去除数值字符串末尾的 0（如 "500.00000000" → "500"）。
     * </p>
     *
     * @param dataEntity 单据 DynamicObject
     * @param compact true=过滤模式，false=完整快照
     * @return 递归遍历实体所有字段的快照 Map
     */
    public static Map<String, Object> buildSnapshot(DynamicObject dataEntity, boolean compact) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        // LinkedHashMap keeps the snapshot keys in the order the type declares its properties.
        Map<String, Object> snapshot = new LinkedHashMap<>(type.getProperties().size());
        for (IDataEntityProperty prop : type.getProperties()) {
            String key = prop.getName();
            if (compact && isOmittedKey(key)) {
                continue;
            }
            // Null or empty collections are left out in both modes; in compact mode a collection
            // is also left out when every one of its rows compacts to an empty map.
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection(key);
                if (coll != null && !coll.isEmpty()) {
                    Object[] rows = buildEntryArray(coll, compact);
                    if (!compact || rows.length > 0) {
                        snapshot.put(key, rows);
                    }
                }
            } else {
                // isOmittable judges the converted value, so its rules apply to what toReturnValue
                // produces (JSONObject, String and so on), not to the raw property value.
                Object val = OpenApiSnapshotUtils.toReturnValue(dataEntity.get(key));
                if (!compact || !isOmittable(val)) {
                    snapshot.put(key, val);
                }
            }
        }
        if (compact) {
            // This must run before compactInPlace, because afterwards the base field no longer
            // holds a JSONObject and the "_id" twin would be kept.
            dedupIdSuffix(snapshot);
            compactInPlace(snapshot);
        }
        return snapshot;
    }

    /**
     * In compact mode rows that end up empty are dropped, so the returned array can be shorter
     * than coll.size().
     */
    private static Object[] buildEntryArray(DynamicObjectCollection coll, boolean compact) {
        DynamicObjectType entryType = coll.getDynamicObjectType();
        List<Object> rows = new ArrayList<>(coll.size());
        for (int i = 0; i < coll.size(); i++) {
            // Each row goes through buildEntryRow, which calls back into this method for nested
            // collections, so sub-entries at any depth are handled the same way.
            Map<String, Object> row = buildEntryRow(coll.get(i), entryType, compact);
            if (!compact || !row.isEmpty()) {
                rows.add(row);
            }
        }
        return rows.toArray();
    }

    private static Map<String, Object> buildEntryRow(DynamicObject row, DynamicObjectType entryType, boolean compact) {
        Map<String, Object> rowMap = new LinkedHashMap<>(entryType.getProperties().size());
        for (IDataEntityProperty prop : entryType.getProperties()) {
            String key = prop.getName();
            if (compact && isOmittedKey(key)) {
                continue;
            }
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectCollection subColl = row.getDynamicObjectCollection(key);
                if (subColl != null && !subColl.isEmpty()) {
                    Object[] subRows = buildEntryArray(subColl, compact);
                    if (!compact || subRows.length > 0) {
                        rowMap.put(key, subRows);
                    }
                }
            } else {
                Object val = OpenApiSnapshotUtils.toReturnValue(row.get(key));
                if (!compact || !isOmittable(val)) {
                    rowMap.put(key, val);
                }
            }
        }
        if (compact) {
            // 分录行内：移除 id 字段（id 是无意义行标识）
            rowMap.remove("id");
            // Unlike the head, entry rows also lose their own "id" key before the "_id" dedup and
            // value compaction.
            dedupIdSuffix(rowMap);
            compactInPlace(rowMap);
        }
        return rowMap;
    }

    /**
     * 判断快照字段值是否可省略（compact 模式使用，空值字段与无意义字段过滤）：
     * - null → 省略
     * - JSONObject 且 id 为空或为 0 → 省略
     * - 空字符串 → 省略
     * - "false" 字符串（布尔 false 值）→ 省略
     * - 值为 0 的数值字符串 → 省略
     */
    static boolean isOmittable(Object val) {
        if (val == null) return true;
        // A reference with id "0" or "0.00" counts as unset; for example {"id":"0","name":"x"} is
        // omitted.
        if (val instanceof JSONObject) {
            JSONObject obj = (JSONObject) val;
            String id = obj.getString("id");
            return id == null || id.isEmpty() || isZeroNumeric(id);
        }
        // Only strings are tested for "false" and zero, so non-String values such as an Integer 0
        // or a Boolean false are always kept.
        if (val instanceof String) {
            String s = (String) val;
            if (s.isEmpty()) return true;
            if ("false".equals(s)) return true;
            return isZeroNumeric(s);
        }
        // 其他类型（Integer/Long/BigDecimal/Boolean等）
        return false;
    }

    /** 判断字符串是否是纯数字且值为零（含负号，如 "-0.0" 也视为零） */
    static boolean isZeroNumeric(String s) {
        // For example "-0.0": the sign is skipped, the dot is seen once, every digit is 0, so it
        // returns true; ".", "-", "1e0" and "0.0.0" all return false.
        int len = s.length();
        if (len == 0) return false;
        int i = 0;
        char first = s.charAt(0);
        if (first == '-' || first == '+') i = 1;
        if (i >= len) return false;
        boolean hasDigit = false;
        boolean dot = false;
        for (; i < len; i++) {
            char c = s.charAt(i);
            if (c == '.') {
                if (dot) return false;
                dot = true;
            } else if (c >= '0' && c <= '9') {
                hasDigit = true;
                if (c != '0') return false;
            } else {
                return false;
            }
        }
        return hasDigit;
    }

    /**
     * 就地清理 compact 快照：
     * - JSONObject 有 name → 只保留 name
     * - 去掉数值字符串末尾的 0，如 "500.00000000" → "500"
     */
    static void compactInPlace(Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object v = entry.getValue();
            Object compacted = compactValue(v);
            // Replacing the value through the entry does not change the map's structure, so it is
            // allowed while iterating.
            if (compacted != v) {
                entry.setValue(compacted);
            }
        }
    }

    static Object compactValue(Object val) {
        // A reference with a non-empty name collapses to that name string; one without a name
        // stays a JSONObject.
        if (val instanceof JSONObject) {
            JSONObject obj = (JSONObject) val;
            String name = obj.getString("name");
            if (name != null && !name.isEmpty()) {
                return name;
            }
            return val;
        } else if (val instanceof String) {
            // Every String value passes through here, but non-numeric text comes back unchanged.
            return trimNumericZeros((String) val);
        }
        return val;
    }

    /**
     * 去掉纯数字字符串末尾的 0（如 "500.00000000" → "500"，"0.10" → "0.1"）。
     * 非纯数字字符串原样返回。
     */
    static String trimNumericZeros(String s) {
        if (s == null || s.isEmpty()) return s;
        int dot = s.indexOf('.');
        // Values without a dot, such as "500" or "1000", are never trimmed, so zeros in an integer
        // are kept.
        if (dot < 0) return s; // 整数无小数点，无需处理

        int start = 0;
        char first = s.charAt(0);
        if (first == '-' || first == '+') start = 1;
        if (start >= s.length()) return s;

        // The whole string is checked before trimming, so "1.2.0" or "12.5kg" are returned as they
        // are.
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '.') {
                if (i != dot) return s; // 不止一个小数点
            } else if (c < '0' || c > '9') {
                return s; // 含非数字字符，原样返回
            }
        }

        int end = s.length();
        // For "0.10", end stops after the "1" giving "0.1"; for "500.000", end reaches the
        // position just past the dot, and the next step also drops the dot.
        while (end > dot + 1 && s.charAt(end - 1) == '0') {
            end--;
        }
        if (end == dot + 1) {
            end = dot; // 小数部分全为 0 → 去掉小数点，如 "500.000" → "500"
        }
        return s.substring(0, end);
    }

    /**
     * 移除快照 Map 中 key 以 _id 结尾、且去掉 _id 后的基名字段值已为 JSONObject 的冗余字段。
     * 如 "creator" → JSONObject，则删除 "creator_id"。
     */
    static void dedupIdSuffix(Map<String, Object> map) {
        // Keys are collected first and removed afterwards, because removing from the map while
        // iterating its keySet would throw ConcurrentModificationException.
        List<String> toRemove = new ArrayList<>();
        for (String key : map.keySet()) {
            if (key.length() > 3 && key.endsWith("_id")) {
                String baseKey = key.substring(0, key.length() - 3);
                // For example "org" holding a JSONObject causes "org_id" to be removed; if "org"
                // was already filtered out, say because its id was 0, then "org_id" is kept.
                if (map.get(baseKey) instanceof JSONObject) {
                    toRemove.add(key);
                }
            }
        }
        for (String k : toRemove) {
            map.remove(k);
        }
    }
}
