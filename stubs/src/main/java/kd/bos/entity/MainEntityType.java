// Stand-in for the platform: the type of an entity (bill or base data) with its entries and fields, as learned.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** This type and every entry type below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all, null);
        return all;
    }

    /** Every field (not entry) of this type and its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, new LinkedHashMap<>(), fields);
        return fields;
    }

    /** A field or entry of this type or of one of its entries. */
    public DynamicProperty findProperty(String name) {
        for (EntityType type : getAllEntities().values()) {
            DynamicProperty p = type.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> entities, Map<String, IDataEntityProperty> fields) {
        if (type instanceof EntityType) {
            entities.put(type.getName(), (EntityType) type);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                collect(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), entities, fields);
            } else if (fields != null) {
                fields.putIfAbsent(p.getName(), p);
            }
        }
    }
}
