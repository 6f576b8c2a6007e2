// Stand-in for the platform: an in-memory string cache whose entries expire after the given seconds.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public String get(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            remove(key);
        }
        return values.get(key);
    }

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
        if (timeoutSeconds > 0) {
            expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        } else {
            expiries.remove(key);
        }
    }

    public void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }
}
