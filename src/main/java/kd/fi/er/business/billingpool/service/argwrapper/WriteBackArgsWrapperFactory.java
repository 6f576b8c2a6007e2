/*
 * Maps operation types to argument wrappers. save and saveinvoice have shared registered
 * instances, and any other type gets a fresh DefaultWriteBackWrapper bound to that type.
 */
package kd.fi.er.business.billingpool.service.argwrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取入参构造器
 */
public class WriteBackArgsWrapperFactory {

    /**
     * Filled only in the static block below. Keys are matched exactly here, unlike the
     * case-insensitive check in isSupport.
     */
    private static final Map<String, ArgsWrapper> wrapperMap = new HashMap<>();

    static {
        registerArgsWrapper("save", new SaveWriteBackWrapper("save"));
        registerArgsWrapper("saveinvoice", new SupplementWriteBackWrapper("saveinvoice"));
    }

    private static void registerArgsWrapper(String type, ArgsWrapper argsWrapper) {
        wrapperMap.put(type, argsWrapper);
    }

    public static ArgsWrapper getArgsWrapper(String type) {
        if (wrapperMap.containsKey(type)) {
            return wrapperMap.get(type);
        } else {
            return new DefaultWriteBackWrapper(type);
        }
    }
}
