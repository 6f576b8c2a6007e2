// Stand-in for the platform: a property bag of a named type; entries are DynamicObjectCollections, references DynamicObjects, the key is "id".
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;

public class DynamicObject extends DataEntityBase {

    static {
        // JSON of an object is the JSON of its values (no type, no owner).
        SerializeConfig.getGlobalInstance().put(DynamicObject.class,
                (serializer, object, fieldName, fieldType, features) -> serializer.write(((DynamicObject) object).values));
    }

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    /** The live values by property name. */
    public Map<String, Object> getDataStorage() {
        return values;
    }

    @Override
    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? 0L : pk;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public void set(String name, Object value) {
        if ("id".equals(name) && value instanceof Number) {
            value = ((Number) value).longValue();
        } else if (value instanceof Number && !(value instanceof BigDecimal) && type.getProperty(name) instanceof DecimalProp) {
            value = new BigDecimal(value.toString()); // a decimal field holds a decimal
        } else if (value instanceof String && type.getProperty(name) instanceof DateTimeProp) {
            value = Values.toDate(value); // a date field holds a date
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        if (!values.containsKey(name)) { // property names match ignoring case, as get does
            for (String key : values.keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    name = key;
                    break;
                }
            }
        }
        type.learn(name, value);
        values.put(name, value);
    }

    /**
     * The value of a property. When there is none under that exact name: a dotted path (org.id, entry.amount) walks
     * references and the first entry row, the name is matched ignoring case, x_id gives the id of reference x and x
     * gives the value of x_id; a field never given reads its default.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot >= 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                head = rows.isEmpty() ? null : rows.get(0);
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return "id".equalsIgnoreCase(rest) ? head : null;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        if (name.toLowerCase().endsWith("_id") && name.length() > 3) {
            return Values.plain(get(name.substring(0, name.length() - 3)));
        }
        Object v = values.get(name + "_id");
        DynamicProperty p = v == null ? type.getProperty(name) : null;
        return p != null ? p.getDefaultValue() : v;
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return v == null ? new LocaleString() : new LocaleString(Values.toStr(v));
    }

    /** The referenced object; a bare id gives a reference that holds only that id. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (Values.isEmpty(v) || Values.toLong(v) == 0L && Values.key(v) instanceof Long) {
            return null;
        }
        DynamicProperty p = type.getProperty(name);
        DynamicObjectType refType = p instanceof DynamicComplexProperty
                ? ((DynamicComplexProperty) p).getDynamicComplexPropertyType() : new DynamicObjectType(name);
        return new DynamicObject(refType, Values.key(v));
    }

    /** The rows of an entry; an empty collection of the entry's row type is created when there is none. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(name), this);
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + JSON.toJSONString(this);
    }
}
