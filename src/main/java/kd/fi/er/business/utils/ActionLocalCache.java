/*
 * A cache that lives for one request: values are kept per region and key until the request
 * context of the thread changes, so repeated lookups within one action share the first result.
 */
package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;

public class ActionLocalCache {

    private static final ThreadLocal<ActionLocalCache> CURRENT = new ThreadLocal<>();

    private final RequestContext context;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Map<Object, Object>> regions = new HashMap<>();

    private ActionLocalCache(RequestContext context) {
        this.context = context;
    }

    /** The cache of the current request; a new request context starts an empty cache. */
    public static ActionLocalCache get() {
        RequestContext rc = RequestContext.get();
        ActionLocalCache cache = CURRENT.get();
        if (cache == null || cache.context != rc) {
            cache = new ActionLocalCache(rc);
            CURRENT.set(cache);
        }
        return cache;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Object getDefaultIfNull(String key, Object defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : value;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** The value under region and key; the loader runs once per request for a missing key. */
    public Object get(String region, Object key, Supplier<?> loader) {
        Map<Object, Object> map = regions.computeIfAbsent(region, r -> new HashMap<>());
        if (map.containsKey(key)) {
            return map.get(key);
        }
        Object value = loader.get();
        map.put(key, value);
        return value;
    }
}
