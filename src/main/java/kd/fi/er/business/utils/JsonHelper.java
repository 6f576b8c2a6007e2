/*
 * Helpers for supplier JSON written as flat paths: object keys joined by dots and array elements
 * as [n], e.g. "List.[2].SettlementDetail.OrderID".
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonHelper {

    private static final String INDEX = "\\[\\d+]";

    private JsonHelper() {
    }

    /**
     * The path with every array index set to 0, so paths of different elements compare equal:
     * "a.[3].b.[1].c" gives "a.[0].b.[0].c". Null gives "".
     */
    public static String getZeroKey(String key) {
        return key == null ? "" : key.replaceAll(INDEX, "[0]");
    }

    /**
     * The flat path of key (written with any indexes, usually [0]) inside the current element:
     * where the leading segments of key match pKey and then lastKey but for their indexes, they
     * take the indexes of those paths. For example lastKey "List.[2].Orders.[1]." and key
     * "List.[0].Orders.[0].Info.Type" give "List.[2].Orders.[1].Info.Type". A key that does not
     * match is returned unchanged.
     */
    public static String getJkey(String lastKey, String pKey, String key) {
        return rebase(lastKey, rebase(pKey, key));
    }

    private static String rebase(String prefix, String key) {
        if (prefix == null || prefix.isEmpty() || key == null) {
            return key;
        }
        String[] prefixSegs = (prefix.endsWith(".") ? prefix.substring(0, prefix.length() - 1) : prefix).split("\\.");
        String[] keySegs = key.split("\\.", -1);
        if (keySegs.length < prefixSegs.length) {
            return key;
        }
        for (int i = 0; i < prefixSegs.length; i++) {
            if (!getZeroKey(prefixSegs[i]).equals(getZeroKey(keySegs[i]))) {
                return key;
            }
        }
        System.arraycopy(prefixSegs, 0, keySegs, 0, prefixSegs.length);
        return String.join(".", keySegs);
    }

    /**
     * The record as a fastjson object. Keys that are flat paths are unfolded into nested objects
     * and arrays; nested maps and lists are converted as they are. Every leaf is then also put
     * under its flat path at the top, so callers can walk the tree (getJSONObject, a path
     * resolver) or read one value by its flat path (get("a.[0].b")). Null gives an empty object.
     */
    public static JSONObject newConvertMapToJson(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getKey() != null) {
                put(json, entry.getKey().split("\\."), JSON.toJSON(entry.getValue()));
            }
        }
        List<Object[]> leaves = new ArrayList<>();
        collectLeaves(json, "", leaves);
        for (Object[] leaf : leaves) {
            String path = (String) leaf[0];
            if (path.contains(".")) {
                json.put(path, leaf[1]);
            }
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static void put(JSONObject root, String[] segs, Object value) {
        Object current = root;
        for (int i = 0; i < segs.length; i++) {
            boolean last = i == segs.length - 1;
            Object child = last ? value : segs[i + 1].matches(INDEX) ? new JSONArray() : new JSONObject();
            if (current instanceof List && segs[i].matches(INDEX)) {
                List<Object> list = (List<Object>) current;
                int index = Integer.parseInt(segs[i].substring(1, segs[i].length() - 1));
                while (list.size() <= index) {
                    list.add(null);
                }
                if (last || !sameKind(list.get(index), child)) {
                    list.set(index, child);
                }
                current = list.get(index);
            } else if (current instanceof Map) {
                Map<String, Object> object = (Map<String, Object>) current;
                if (last || !sameKind(object.get(segs[i]), child)) {
                    object.put(segs[i], child);
                }
                current = object.get(segs[i]);
            } else {
                return;
            }
        }
    }

    private static boolean sameKind(Object existing, Object child) {
        return existing instanceof Map && child instanceof Map || existing instanceof List && child instanceof List;
    }

    private static void collectLeaves(Object node, String path, List<Object[]> leaves) {
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                collectLeaves(entry.getValue(), path.isEmpty() ? String.valueOf(entry.getKey()) : path + "." + entry.getKey(), leaves);
            }
        } else if (node instanceof List) {
            List<?> list = (List<?>) node;
            for (int i = 0; i < list.size(); i++) {
                collectLeaves(list.get(i), path + ".[" + i + "]", leaves);
            }
        } else {
            leaves.add(new Object[] {path, node});
        }
    }
}
