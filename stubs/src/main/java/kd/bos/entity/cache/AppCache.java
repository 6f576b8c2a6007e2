// Stand-in for the platform: in-memory caches per application; entries put with a timeout expire after it.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppCache implements IAppCache {

    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new AppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object[] e = entries.get(key);
        if (e == null || (long) e[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return type.cast(e[0]);
    }

    @Override
    public void put(String key, Object value) {
        entries.put(key, new Object[] {value, Long.MAX_VALUE});
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    @Override
    public void remove(String key) {
        entries.remove(key);
    }
}
