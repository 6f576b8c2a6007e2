// Stand-in for the platform: the one in-memory store of records per entity name.
package kd.bos.host;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;

public final class MemoryStore {

    private static final Map<String, List<DynamicObject>> RECORDS = new ConcurrentHashMap<>();
    private static final Set<String> LOCALE_TAGS = Set.of("zh_CN", "zh_TW", "en_US", "GLang");

    private MemoryStore() {
    }

    /** The live list of records of an entity (created on demand). */
    public static List<DynamicObject> records(String entity) {
        return RECORDS.computeIfAbsent(entity, k -> new CopyOnWriteArrayList<>());
    }

    public static DynamicObject find(String entity, Object pk) {
        Object key = Values.key(pk);
        for (DynamicObject obj : records(entity)) {
            if (Values.key(obj.getPkValue()).equals(key)) {
                return obj;
            }
        }
        return null;
    }

    /** Inserts or replaces by primary key; an object without id gets one from DB.genLongId. */
    public static synchronized void put(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (Values.isEmpty(obj.getPkValue()) || Values.eq(obj.getPkValue(), 0L)) {
            obj.set("id", DB.genLongId(entity));
        }
        List<DynamicObject> list = records(entity);
        Object key = Values.key(obj.getPkValue());
        for (int i = 0; i < list.size(); i++) {
            if (Values.key(list.get(i).getPkValue()).equals(key)) {
                list.set(i, obj);
                return;
            }
        }
        list.add(obj);
    }

    public static synchronized boolean remove(String entity, Object pk) {
        DynamicObject obj = find(entity, pk);
        return obj != null && records(entity).remove(obj);
    }

    public static void clear() {
        RECORDS.clear();
    }

    /** A copy of every record (for a transaction to put back). */
    public static synchronized Map<String, List<DynamicObject>> copy() {
        Map<String, List<DynamicObject>> copy = new HashMap<>();
        RECORDS.forEach((entity, list) -> copy.put(entity, list.stream().map(o -> (DynamicObject) OrmUtils.clone(o, false, false)).toList()));
        return copy;
    }

    /** Puts back the records of a copy. */
    public static synchronized void restore(Map<String, List<DynamicObject>> copy) {
        RECORDS.clear();
        copy.forEach((entity, list) -> RECORDS.put(entity, new CopyOnWriteArrayList<>(list)));
    }

    /** Loads records: keys are entity names, values arrays of JSON records. */
    public static void load(JSONObject recordsByEntity) {
        Map<DynamicObject, JSONObject> loaded = new LinkedHashMap<>();
        for (String entity : recordsByEntity.keySet()) {
            JSONArray array = recordsByEntity.getJSONArray(entity);
            for (int i = 0; i < array.size(); i++) {
                DynamicObject obj = fromJson(entity, array.getJSONObject(i));
                put(obj);
                loaded.put(obj, array.getJSONObject(i));
            }
        }
        loaded.forEach(MemoryStore::fill); // again, now that every record is stored: its references are joined to them
    }

    /**
     * A record of the entity from JSON: a nested object becomes a DynamicObject (a copy of the stored record of a
     * declared reference, when there is one), an array of objects a collection, a number (or its text) on an amount or
     * decimal field a BigDecimal.
     */
    public static DynamicObject fromJson(String entity, JSONObject json) {
        DynamicObject obj = fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), json);
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    private static DynamicObject fill(DynamicObject obj, JSONObject json) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            if (v instanceof JSONObject && !((JSONObject) v).isEmpty() && LOCALE_TAGS.containsAll(((JSONObject) v).keySet())) {
                OrmLocaleValue text = new OrmLocaleValue();
                ((JSONObject) v).forEach((k, s) -> text.put(k, s == null ? null : s.toString()));
                v = text;
            } else if (v instanceof JSONObject) {
                DynamicProperty p = type.getProperty(name);
                DynamicObjectType refType = p instanceof DynamicComplexProperty
                        ? ((DynamicComplexProperty) p).getDynamicComplexPropertyType() : new DynamicObjectType(name);
                DynamicObject stored = refType instanceof MainEntityType
                        ? find(refType.getName(), ((JSONObject) v).get("id")) : null;
                v = stored != null ? OrmUtils.clone(stored, false, false) : fill(new DynamicObject(refType), (JSONObject) v);
            } else if (v instanceof JSONArray && isRows((JSONArray) v)) {
                DynamicObjectCollection rows = type.getProperty(name) instanceof MulBasedataProp
                        ? new MulBasedataDynamicObjectCollection(type.entryType(name), obj)
                        : new DynamicObjectCollection(type.entryType(name), obj);
                for (Object row : (JSONArray) v) {
                    rows.add(fill(new DynamicObject(rows.getDynamicObjectType()), (JSONObject) row));
                }
                v = rows;
            } else if (v instanceof JSONArray) {
                v = new ArrayList<>((JSONArray) v);
            } else if (type.getProperty(name) instanceof DecimalProp && (v instanceof Number || v instanceof String)
                    && Values.toDecimal(v) != null) { // a number, or its text, on an amount or decimal field
                v = Values.toDecimal(v);
            } else if (v instanceof Integer || v instanceof Short || v instanceof BigInteger && ((BigInteger) v).bitLength() < 64) {
                v = ((Number) v).longValue();
            }
            obj.set(name, v);
        }
        return obj;
    }

    private static boolean isRows(JSONArray array) {
        return array.stream().allMatch(o -> o instanceof JSONObject);
    }
}
