// Stand-in for the platform: loads whole records (copies) from the MemoryStore by id or filter.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.MemoryQuery;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).createInstance();
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = MemoryStore.find(type.getName(), pk);
            if (obj != null) {
                found.add(copy(obj));
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
        return load(entity, selector, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters, String orderBy) {
        return load(entity, selector, filters, orderBy, -1);
    }

    /**
     * The selector is not used here: every field of each matching record is copied, while the
     * platform loads only the fields that the selector names.
     */
    public static DynamicObject[] load(String entity, String selector, QFilter[] filters, String orderBy, int top) {
        return MemoryQuery.select(entity, filters, orderBy, top).stream().map(BusinessDataServiceHelper::copy)
                .toArray(DynamicObject[]::new);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(load(pks, EntityMetadataCache.getDataEntityType(entity)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(load(pks, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(load(entity, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selector, QFilter[] filters) {
        return byPk(load(entity, selector, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selector, QFilter[] filters, String orderBy) {
        return byPk(load(entity, selector, filters, orderBy));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return first(load(new Object[] {pk}, EntityMetadataCache.getDataEntityType(entity)));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return first(load(new Object[] {pk}, type));
    }

    /**
     * The selector is dropped here as well, so the whole record comes back.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selector) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return first(load(entity, null, filters, null, 1));
    }

    public static DynamicObject loadSingle(String entity, String selector, QFilter[] filters) {
        return first(load(entity, selector, filters, null, 1));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selector) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selector, QFilter[] filters) {
        return loadSingle(entity, selector, filters);
    }

    private static DynamicObject copy(DynamicObject obj) {
        return (DynamicObject) OrmUtils.clone(obj, false, false);
    }

    private static DynamicObject first(DynamicObject[] objs) {
        return objs.length == 0 ? null : objs[0];
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
