// Stand-in for the platform: the login cache (codes of login flows) kept in memory.
package kd.bos.login.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginCacheService {
    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    public String get(String key) {
        return VALUES.get(key);
    }

    public void put(String key, String value) {
        VALUES.put(key, value);
    }

    public void remove(String key) {
        VALUES.remove(key);
    }
}
