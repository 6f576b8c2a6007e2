// Stand-in for the platform: one row of a DataSet; fields are found by name, ignoring case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.Values;

public class Row {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    /** The fields by name (ignoring case). */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String field) {
        if (!values.containsKey(field)) {
            throw new IllegalArgumentException("Row: no field " + field + " in " + values.keySet());
        }
        return values.get(field);
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof java.sql.Clob ? v.toString() : Values.toStr(v);
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : Values.toLong(v);
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : (int) Values.toLong(v);
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Values.toBool(v);
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
