/*
 * Wraps a trip standard service for the work on one bill.
 */
package kd.fi.er.business.tripstd.service.imp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.tripstd.service.IErTripStdService;

/**
 * Wraps a trip standard service for the work on one bill: the same question asked twice while the
 * bill is filled is answered from the given map instead of being looked up again.
 */
public class ErTripStdServiceProxy {

    private final IErTripStdService service;
    private final DynamicObject bill;
    private final HashMap<String, Object> cache;

    public ErTripStdServiceProxy(IErTripStdService service, DynamicObject bill, HashMap<String, Object> cache) {
        this.service = service;
        this.bill = bill;
        this.cache = cache;
    }

    public IErTripStdService getInstance() {
        return (IErTripStdService) Proxy.newProxyInstance(IErTripStdService.class.getClassLoader(),
                new Class<?>[]{IErTripStdService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    String key = (bill == null ? "" : bill.getPkValue()) + ":" + method.getName() + ":"
                            + Arrays.deepToString(args);
                    if (cache.containsKey(key)) {
                        return cache.get(key);
                    }
                    try {
                        Object value = method.invoke(service, args);
                        cache.put(key, value);
                        return value;
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                });
    }
}
