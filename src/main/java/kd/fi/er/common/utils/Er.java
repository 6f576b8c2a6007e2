/*
 * JSON conversions shared by the invoice and travel integrations.
 */
package kd.fi.er.common.utils;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

/**
 * JSON conversions shared by the invoice and travel integrations.
 */
public class Er {

    private Er() {
    }

    /**
     * Parses JSON text into the given class; blank text gives null.
     */
    public static <T> T jsonToObj(String json, Class<T> clazz) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    /**
     * Serialises an object (map, JSON object or array, bean) to JSON text; null gives null.
     */
    public static String objToJson(Object obj) {
        if (obj == null) {
            return null;
        }
        return JSON.toJSONString(obj);
    }
}
