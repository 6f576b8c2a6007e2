// Stand-in for the platform: a named type whose properties are learned from the values set on its objects.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {

    private final String name;
    private DynamicObjectType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The table of the type: t_ and the name. */
    @Override
    public String getAlias() {
        return "t_" + name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        DynamicProperty pk = getProperty("id");
        return pk != null ? pk : addProperty(new DynamicProperty("id"));
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** Records a property from a value set on an object of this type (a typed value replaces an untyped one). */
    public synchronized void learn(String propName, Object value) {
        if (propName.indexOf('.') >= 0) {
            return;
        }
        DynamicProperty old = getProperty(propName);
        if (old != null && !(old.untyped && value != null)) {
            return;
        }
        DynamicProperty p;
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType item = ((DynamicObjectCollection) value).getDynamicObjectType();
            if (item == null) {
                item = newEntryType(propName);
            }
            if (item.getParent() == null) {
                item.setParent(this);
            }
            p = newCollectionProperty(propName, item, value);
        } else if (value instanceof DynamicObject) {
            p = newComplexProperty(propName, ((DynamicObject) value).getDynamicObjectType());
        } else {
            p = newSimpleProperty(propName, value);
            p.untyped = value == null;
        }
        if (old != null) {
            properties.remove(old);
        }
        addProperty(p);
    }

    /** Sets a property as declared (a field the values alone can't show); it replaces one of that name. */
    public synchronized void declare(DynamicProperty p) {
        DynamicProperty old = getProperty(p.getName());
        if (old != null) {
            properties.remove(old);
        }
        addProperty(p);
    }

    /** The row type of the collection property of this name, created (and learned) when unknown. */
    public synchronized DynamicObjectType entryType(String propName) {
        DynamicProperty p = getProperty(propName);
        if (p instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
        DynamicObjectType item = newEntryType(propName);
        item.setParent(this);
        if (p != null) {
            properties.remove(p);
        }
        addProperty(newCollectionProperty(propName, item, null));
        return item;
    }

    protected DynamicObjectType newEntryType(String entryName) {
        return new DynamicObjectType(entryName);
    }

    protected DynamicProperty newCollectionProperty(String propName, DynamicObjectType itemType, Object value) {
        return new DynamicCollectionProperty(propName, itemType);
    }

    protected DynamicProperty newComplexProperty(String propName, DynamicObjectType refType) {
        return new DynamicComplexProperty(propName, refType);
    }

    protected DynamicProperty newSimpleProperty(String propName, Object value) {
        return new DynamicProperty(propName);
    }

    private DynamicProperty addProperty(DynamicProperty p) {
        p.setParent(this);
        properties.add(p);
        return p;
    }

    @Override
    public String toString() {
        return name;
    }
}
