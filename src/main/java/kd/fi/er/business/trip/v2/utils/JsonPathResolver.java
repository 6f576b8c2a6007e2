/*
 * Walks a nested structure of Maps and Lists, such as parsed JSON, along a dot-separated path and
 * returns the value found there, or null.
 */
package kd.fi.er.business.trip.v2.utils;

import java.util.List;
import java.util.Map;

public class JsonPathResolver {


    /**
     * 动态逐级获取属性
     * @param rootObj 根对象（Map 或 List）
     * @param path 路径（如 "orders.[0].segts.cabin"）
     * @return 目标属性值，若不存在则返回 null
     */
    public static Object getByPath(Object rootObj, String path) {
        if (rootObj == null || path == null || path.isEmpty()) {
            return null;
        }

        // A segment of the form "[n]" indexes into a List, and every other segment is a Map key.
        // For example, "orders.[0].cabin" on {orders:[{cabin:"Y"}]} yields "Y". Keys that contain
        // a dot cannot be addressed.
        String[] parts = path.split("\\."); // 按 "." 分割路径
        Object current = rootObj;

        for (String part : parts) {
            if (part.matches("\\[\\d+]")) { // 数组索引（如 [0]）
                if (!(current instanceof List)) return null;
                int idx = Integer.parseInt(part.substring(1, part.length() - 1));
                List<?> list = (List<?>) current;
                // A type mismatch, an out-of-range index or a missing key ends the walk with null
                // instead of throwing.
                if (idx < 0 || idx >= list.size()) return null;
                current = list.get(idx);
            } else { // 普通属性（Map 的 key）
                if (!(current instanceof Map)) return null;
                current = ((Map<?, ?>) current).get(part);
                if (current == null) return null;
            }
        }
        return current;
    }

}
