// Stand-in for the platform: an entity (or entry) type whose learned properties are entity fields.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    @Override
    protected DynamicObjectType newEntryType(String entryName) {
        return new EntryType(entryName);
    }

    @Override
    protected DynamicProperty newCollectionProperty(String propName, DynamicObjectType itemType, Object value) {
        if (value instanceof MulBasedataDynamicObjectCollection) {
            return new MulBasedataProp(propName, itemType);
        }
        return this instanceof EntryType ? new SubEntryProp(propName, itemType) : new EntryProp(propName, itemType);
    }

    @Override
    protected DynamicProperty newComplexProperty(String propName, DynamicObjectType refType) {
        return new BasedataProp(propName, refType);
    }

    @Override
    protected DynamicProperty newSimpleProperty(String propName, Object value) {
        if (value instanceof String || value instanceof ILocaleString) {
            return new TextProp(propName);
        }
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return new DecimalProp(propName);
        }
        if (value instanceof Integer) {
            return new IntegerProp(propName);
        }
        if (value instanceof Boolean) {
            return new BooleanProp(propName);
        }
        if (value instanceof Date) {
            return new DateTimeProp(propName);
        }
        return super.newSimpleProperty(propName, value);
    }
}
