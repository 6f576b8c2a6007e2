/*
 * Captures a bill's values before and after some processing and reports which of them changed, for
 * an OpenAPI response. snapshotHead and snapshotAllEntries turn the header fields and the entry
 * rows (one level of sub-entries) into ordered maps of plain comparable values. The caller takes
 * one snapshot before and one after, then passes both to diffHead and diffAllEntries. Those two
 * methods skip fields the caller already supplied, compare the serialized values and read each
 * changed value again from the live entity through toReturnValue. Rows are matched by position
 * index, never by row identity.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;

/**
 * OpenAPI 实体快照及差异比较工具
 */
public class OpenApiSnapshotUtils {

    /**
     * Only static helpers are offered, so instantiation is blocked.
     */
    private OpenApiSnapshotUtils() {}

    /**
     * 对单据主体字段做快照
     */
    public static Map<String, Object> snapshotHead(DynamicObject dataEntity) {
        // LinkedHashMap keeps the type's property order, so the snapshot and any diff built from
        // it list fields in declaration order.
        Map<String, Object> snapshot = new LinkedHashMap<>();
        for (IDataEntityProperty prop : dataEntity.getDynamicObjectType().getProperties()) {
            // Entry collections are left to snapshotAllEntries, so the header snapshot holds leaf
            // fields only.
            if (prop instanceof DynamicCollectionProperty) {
                continue;
            }
            // Values are stored in serialized form, so a later change to the entity cannot alter
            // this snapshot's content through a shared reference.
            snapshot.put(prop.getName(), serializeValue(dataEntity.get(prop.getName())));
        }
        return snapshot;
    }

    /**
     * 对单据全部分录做快照，数据结构如下：
     * {
     *   entryentity: { 0: { _fields: {...}, subentryentity: { 0: {...} } }, 1: {...} },
     *   entryentity1: { 0: {...} }
     * }
     */
    public static Map<String, Object> snapshotAllEntries(DynamicObject dataEntity) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (IDataEntityProperty prop : dataEntity.getDynamicObjectType().getProperties()) {
            if (!(prop instanceof DynamicCollectionProperty)) {
                continue;
            }
            String entryKey = prop.getName();
            DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection(entryKey);
            // A null or empty entry gets no key at all, so diffAllEntries has no rows to walk for
            // it in that snapshot.
            if (coll == null || coll.isEmpty()) {
                continue;
            }
            Map<String, Object> entrySnapshot = new LinkedHashMap<>(coll.size());
            // The field list comes from the collection type once and is applied to every row of
            // that collection.
            DynamicObjectType entryType = coll.getDynamicObjectType();
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject row = coll.get(i);
                Map<String, Object> rowSnapshot = new LinkedHashMap<>();
                // 叶子字段
                Map<String, Object> fields = new LinkedHashMap<>();
                for (IDataEntityProperty entryProp : entryType.getProperties()) {
                    if (entryProp instanceof DynamicCollectionProperty) {
                        continue;
                    }
                    String fieldKey = entryProp.getName();
                    fields.put(fieldKey, serializeValue(row.get(fieldKey)));
                }
                // The reserved "_fields" key is the only thing that separates a row's leaf fields
                // from its sub-entry maps; diffAllEntries skips it by this exact name when walking
                // sub-entries.
                rowSnapshot.put("_fields", fields);
                // 子分录
                for (IDataEntityProperty entryProp : entryType.getProperties()) {
                    if (!(entryProp instanceof DynamicCollectionProperty)) {
                        continue;
                    }
                    String subEntryKey = entryProp.getName();
                    DynamicObjectCollection subColl = row.getDynamicObjectCollection(subEntryKey);
                    if (subColl == null || subColl.isEmpty()) {
                        continue;
                    }
                    Map<String, Map<String, Object>> subSnapshot = new LinkedHashMap<>(subColl.size());
                    DynamicObjectType subType = subColl.getDynamicObjectType();
                    for (int j = 0; j < subColl.size(); j++) {
                        DynamicObject subRow = subColl.get(j);
                        Map<String, Object> subFields = new LinkedHashMap<>();
                        for (IDataEntityProperty subProp : subType.getProperties()) {
                            if (subProp instanceof DynamicCollectionProperty) {
                                continue;
                            }
                            subFields.put(subProp.getName(), serializeValue(subRow.get(subProp.getName())));
                        }
                        // Row keys are positions written as strings, for example the third sub-row
                        // is "2"; the diff parses them back, so inserting a row shifts every later
                        // index.
                        subSnapshot.put(String.valueOf(j), subFields);
                    }
                    rowSnapshot.put(subEntryKey, subSnapshot);
                }
                entrySnapshot.put(String.valueOf(i), rowSnapshot);
            }
            result.put(entryKey, entrySnapshot);
        }
        return result;
    }

    /**
     * 对比主体字段快照，返回入参之外发生变化的字段值
     */
    public static Map<String, Object> diffHead(Map<String, Object> before, Map<String, Object> after,
                                               DynamicObject afterEntity, Set<String> inputFields) {
        Map<String, Object> diff = new LinkedHashMap<>();
        // Only keys present in after are walked, so a key that exists only in before is never
        // reported, and a new key is compared against null.
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            String key = entry.getKey();
            // 入参已有，跳过
            if (inputFields.contains(key)) {
                continue;
            }
            // 前后值相同，跳过
            if (Objects.equals(before.get(key), entry.getValue())) {
                continue;
            }
            // The value is read again from the entity rather than taken from the snapshot, so
            // reference fields come back with both id and name.
            diff.put(key, toReturnValue(afterEntity.get(key)));
        }
        return diff;
    }

    /**
     * 对比分录快照，将入参之外发生变化的分录及子分录字段值写入 changedValues
     */
    @SuppressWarnings("unchecked")
    public static void diffAllEntries(Map<String, Object> before, Map<String, Object> after,
                                              DynamicObject afterEntity,
                                              Map<String, Object> changedValues,
                                              Map<String, Set<String>> inputFieldsMap) {

        for (Map.Entry<String, Object> entryAfterEntry : after.entrySet()) {
            String entryKey = entryAfterEntry.getKey();
            Map<String, Object> afterRows = (Map<String, Object>) entryAfterEntry.getValue();
            // An entry missing from before, because it was empty then, is compared against empty
            // maps, so every non-null field of its rows counts as changed.
            Map<String, Object> beforeRows = before.containsKey(entryKey)
                    ? (Map<String, Object>) before.get(entryKey) : new LinkedHashMap<>();
            DynamicObjectCollection coll = afterEntity.getDynamicObjectCollection(entryKey);
            Map<String, Object> entryDiff = new LinkedHashMap<>();
            for (Map.Entry<String, Object> rowEntry : afterRows.entrySet()) {
                String parentIdx = rowEntry.getKey();
                Map<String, Object> afterRowData = (Map<String, Object>) rowEntry.getValue();
                Map<String, Object> beforeRowData = beforeRows.containsKey(parentIdx)
                        ? (Map<String, Object>) beforeRows.get(parentIdx) : new LinkedHashMap<>();
                // Keys come from String.valueOf(i) in snapshotAllEntries; a non-numeric key would
                // throw NumberFormatException here.
                int pIdx = Integer.parseInt(parentIdx);
                // When the entity now has fewer rows than the snapshot index, the row object is
                // null; its leaf changes are skipped and its sub-entries resolve to a null
                // collection, so nothing is recorded for that row.
                DynamicObject parentRowObj = (coll != null && pIdx < coll.size()) ? coll.get(pIdx) : null;
                Map<String, Object> rowDiff = new LinkedHashMap<>();

                // 当前行叶子字段 diff
                Map<String, Object> afterFields = (Map<String, Object>) afterRowData.getOrDefault("_fields", new LinkedHashMap<>());
                Map<String, Object> beforeFields = (Map<String, Object>) beforeRowData.getOrDefault("_fields", new LinkedHashMap<>());
                // Row-level input fields are looked up under a key such as "entryentity:0".
                Set<String> parentInputFields = inputFieldsMap.getOrDefault(entryKey + ":" + parentIdx, new HashSet<>(0));
                for (Map.Entry<String, Object> field : afterFields.entrySet()) {
                    String fieldKey = field.getKey();
                    if (parentInputFields.contains(fieldKey)) {
                        continue;
                    }
                    if (Objects.equals(beforeFields.get(fieldKey), field.getValue())) {
                        continue;
                    }
                    // The live row is checked only after the comparisons have passed, so a missing
                    // row simply drops the field.
                    if (parentRowObj == null) {
                        continue;
                    }
                    rowDiff.put(fieldKey, toReturnValue(parentRowObj.get(fieldKey)));
                }

                // 当前行内子分录 diff
                for (Map.Entry<String, Object> subEntryEntry : afterRowData.entrySet()) {
                    String subEntryKey = subEntryEntry.getKey();
                    // "_fields" holds the leaf values handled above; every other key in the row
                    // map names a sub-entry.
                    if ("_fields".equals(subEntryKey)) {
                        continue;
                    }
                    Map<String, Map<String, Object>> afterSubRows = (Map<String, Map<String, Object>>) subEntryEntry.getValue();
                    Map<String, Map<String, Object>> beforeSubRows = beforeRowData.containsKey(subEntryKey)
                            ? (Map<String, Map<String, Object>>) beforeRowData.get(subEntryKey) : new LinkedHashMap<>();
                    DynamicObjectCollection subColl = parentRowObj != null
                            ? parentRowObj.getDynamicObjectCollection(subEntryKey) : null;
                    Map<String, Object> subEntryDiff = new LinkedHashMap<>();
                    for (Map.Entry<String, Map<String, Object>> subRowEntry : afterSubRows.entrySet()) {
                        String subIdx = subRowEntry.getKey();
                        Map<String, Object> afterSubFields = subRowEntry.getValue();
                        Map<String, Object> beforeSubFields = beforeSubRows.getOrDefault(subIdx, new LinkedHashMap<>());
                        int sIdx = Integer.parseInt(subIdx);
                        DynamicObject subRowObj = (subColl != null && sIdx < subColl.size())
                                ? subColl.get(sIdx) : null;
                        // Sub-row input fields use a key such as "entryentity:0:subentryentity:1",
                        // built from the same string indexes as the snapshot.
                        String mapKey = entryKey + ":" + parentIdx + ":" + subEntryKey + ":" + subIdx;
                        Set<String> subInputFields = inputFieldsMap.getOrDefault(mapKey, new HashSet<>(0));
                        Map<String, Object> subRowDiff = new LinkedHashMap<>();
                        for (Map.Entry<String, Object> field : afterSubFields.entrySet()) {
                            String fieldKey = field.getKey();
                            if (subInputFields.contains(fieldKey)) {
                                continue;
                            }
                            if (Objects.equals(beforeSubFields.get(fieldKey), field.getValue())) {
                                continue;
                            }
                            if (subRowObj == null) {
                                continue;
                            }
                            subRowDiff.put(fieldKey, toReturnValue(subRowObj.get(fieldKey)));
                        }
                        // Sub-rows, sub-entries, rows and entries without any change are left out,
                        // so changedValues only gains branches that lead to at least one changed
                        // field.
                        if (!subRowDiff.isEmpty()) {
                            subEntryDiff.put(subIdx, subRowDiff);
                        }
                    }
                    if (!subEntryDiff.isEmpty()) {
                        rowDiff.put(subEntryKey, subEntryDiff);
                    }
                }
                if (!rowDiff.isEmpty()) {
                    entryDiff.put(parentIdx, rowDiff);
                }
            }
            if (!entryDiff.isEmpty()) {
                // The map passed in is written to directly; an entry key already present in it is
                // replaced.
                changedValues.put(entryKey, entryDiff);
            }
        }
    }

    /**
     * 将字段值序列化为可比较的基础类型：
     *   - DynamicObject → pkId
     *   - BigDecimal    → plainString
     *   - Date          → millis
     *   - null          → null
     *   - 其他          → String.valueOf
     */
    public static Object serializeValue(Object val) {
        if (val == null) {
            return null;
        }
        // Only the primary key is kept, so edits inside the referenced record are not seen as
        // changes; only a switch to another record is.
        if (val instanceof DynamicObject) {
            return ((DynamicObject) val).getPkValue();
        }
        if (val instanceof BigDecimal) {
            // Plain strings keep the scale: "1.50" and "1.5" compare as different values.
            return ((BigDecimal) val).toPlainString();
        }
        if (val instanceof Date) {
            // Dates become Long milliseconds, so two Date instances for the same instant compare
            // equal.
            return ((Date) val).getTime();
        }
        // Booleans, numbers and other types compare by their string form, for example true becomes
        // "true".
        return String.valueOf(val);
    }

    /**
     * 解析 DynamicObject 类型的名称字段，返回该实体用于显示的名称属性名。
     * 优先级：
     *  1. 基础资料实体类型配置的名称属性
     *  2. 兜底使用 "name"
     * 属性在实体中不存在时返回 null
     */
    private static String resolveNameProperty(DynamicObject dObj) {
        // Fallback order: the name property configured on a base-data type, then "name"; the
        // result is returned only if the type declares it.
        DynamicObjectType type = dObj.getDynamicObjectType();
        String nameProp = null;
        if (type instanceof BasedataEntityType) {
            String configured = ((BasedataEntityType) type).getNameProperty();
            if (configured != null && !configured.isEmpty()) {
                nameProp = configured;
            }
        }
        if (nameProp == null) {
            nameProp = "name";
        }
        // 校验属性确实存在
        if (type.getProperties().containsKey(nameProp)) {
            return nameProp;
        }
        return null;
    }

    /**
     * 将字段值转换为 OpenAPI result.value 所需的类型：
     * DynamicObject → JSONObject {"id": pkValue, "name": ...}
     * BigDecimal   → String（移除 E 后缀）
     * Date         → 格式化字符串
     * 其余         → String.valueOf
     */
    public static Object toReturnValue(Object val) {
        if (val == null) {
            return null;
        }
        if (val instanceof DynamicObject) {
            DynamicObject dObj = (DynamicObject) val;
            // The ordered flag makes fastjson keep insertion order, so "id" always comes before
            // "name" in the output.
            JSONObject obj = new JSONObject(true);
            // The id is sent as a string even for numeric keys, for example 123L becomes "123".
            obj.put("id", String.valueOf(dObj.getPkValue()));
            // 按实体真实的名称属性读取，避免硬编码 name 导致找不到字段
            String nameProp = resolveNameProperty(dObj);
            if (nameProp != null) {
                obj.put("name", dObj.getString(nameProp));
            }
            return obj;
        }
        if (val instanceof BigDecimal) {
            return ((BigDecimal) val).toPlainString();
        }
        if (val instanceof Date) {
            // A new formatter is created on each call because SimpleDateFormat is not thread-safe;
            // it uses the JVM default time zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) val);
        }
        // LocaleString / 其余类型
        return String.valueOf(val);
    }


}
