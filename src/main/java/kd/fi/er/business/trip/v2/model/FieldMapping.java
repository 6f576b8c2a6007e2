/*
 * Holds one rule that links an entity field to a JSON key, along with an optional converter
 * function and a default value. The class only stores these four values for callers to read and
 * change through its getters and setters; it never applies the converter or the default itself.
 */
package kd.fi.er.business.trip.v2.model;

import java.util.function.Function;

/**
 * 实体与json字段映射关系
 */
public class FieldMapping {

    /**
     * 实体字段/属性
     */
    private String entryFieldName;

    /**
     * json字段
     */
    private String jsonKey;

    /**
     * 转换器
     */
    private Function<Object, Object> converter;

    /**
     * 默认值
     */
    private Object defaultValue;

    /**
     * Stores all four values as given, with no null checks, so converter and defaultValue may be
     * null and code that reads them must allow for that.
     */
    public FieldMapping(String entryFieldName, String jsonKey, Function<Object, Object> converter, Object defaultValue) {
        this.entryFieldName = entryFieldName;
        this.jsonKey = jsonKey;
        this.converter = converter;
        this.defaultValue = defaultValue;
    }

    /**
     * 实体字段/属性
     */
    public String getEntryFieldName() {
        return entryFieldName;
    }

    public void setEntryFieldName(String entryFieldName) {
        this.entryFieldName = entryFieldName;
    }

    /**
     * json字段
     */
    public String getJsonKey() {
        return jsonKey;
    }

    public void setJsonKey(String jsonKey) {
        this.jsonKey = jsonKey;
    }

    /**
     * 转换器
     */
    public Function<Object, Object> getConverter() {
        return converter;
    }

    public void setConverter(Function<Object, Object> converter) {
        this.converter = converter;
    }

    /**
     * 默认值
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
