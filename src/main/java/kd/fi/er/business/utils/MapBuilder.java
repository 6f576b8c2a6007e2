/*
 * Builds a read-only HashMap from alternating key and value arguments. A later duplicate key
 * overwrites an earlier one, and an odd argument count fails on the missing value.
 */
package kd.fi.er.business.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    public static <K, V> Map<K, V> of(Object... kv){
        Map<K, V> map = new HashMap<K, V>(16);
        for(int i=0; i<kv.length; i+=2){
            K key = (K)kv[i];
            V val = (V)kv[i+1];
            map.put(key, val);
        }
        return Collections.unmodifiableMap(map);
    }
}
