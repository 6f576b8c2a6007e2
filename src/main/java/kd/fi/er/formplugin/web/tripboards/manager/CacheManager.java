/*
 * Caches of the travel boards, in the shared (distributed) cache region "er_tripboards": plain
 * text values with a time to live (a week unless given), and the gzip-compressed, serialised
 * board results.
 */
package kd.fi.er.formplugin.web.tripboards.manager;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class CacheManager {

    private static final String REGION = "er_tripboards";
    private static final int WEEK = 7 * 24 * 60 * 60;

    private CacheManager() {
    }

    public static DistributeSessionlessCache getRedisCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    /** The cached value as the class (text as it is, other classes parsed from JSON), or null. */
    @SuppressWarnings("unchecked")
    public static <T> T getSimpleDataCache(String key, Class<T> cls) {
        String value = getRedisCache().get(key);
        if (value == null || String.class.equals(cls)) {
            return (T) value;
        }
        return JSON.parseObject(value, cls);
    }

    public static void putSimpleDataCache(String key, String value) {
        putSimpleDataCache(key, value, WEEK);
    }

    public static void putSimpleDataCache(String key, Object value, int timeoutSeconds) {
        getRedisCache().put(key, value instanceof String ? (String) value : JSON.toJSONString(value), timeoutSeconds);
    }

    public static void removeResultCache(List<String> keys) {
        for (String key : keys) {
            getRedisCache().remove(key);
        }
    }

    public static byte[] decompress(byte[] data) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The UTF-8 text of the bytes, as it is for String, else parsed from JSON. */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] data, Class<T> cls) {
        String text = new String(data, StandardCharsets.UTF_8);
        return String.class.equals(cls) ? (T) text : JSON.parseObject(text, cls);
    }
}
