/*
 * A map bound to one request trace.
 */
package kd.fi.er.business.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * A map bound to one request trace: it holds values only for the trace that last cleared it,
 * so a thread reused by a later request starts over.
 */
public class TraceCache<K, V> {

    private final Map<K, V> values = new HashMap<>();
    private String traceId;

    /** Whether the current request's trace is the one the cache was set for. */
    public boolean isCurrentTrace() {
        return traceId != null && traceId.equals(currentTraceId());
    }

    /** Drops all values and binds the cache to the current trace. */
    public void clearAndSetTraceId() {
        values.clear();
        traceId = currentTraceId();
    }

    public boolean containKey(K key) {
        return values.containsKey(key);
    }

    public V get(K key) {
        return values.get(key);
    }

    public void put(K key, V value) {
        values.put(key, value);
    }

    private static String currentTraceId() {
        RequestContext ctx = RequestContext.get();
        return ctx == null ? null : ctx.getTraceId();
    }
}
