/*
 * Runs the plugin that a travel-integration field mapping names ("class#method"), and gives
 * defaults for empty numbers read from supplier data.
 */
package kd.fi.er.business.trip.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class TripClassUtil {

    private TripClassUtil() {
    }

    public static BigDecimal getDefaultBigDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public static Integer getDefaultInteger(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * Creates the class before '#' and calls its public method after '#' with params (or with no
     * arguments when the method takes none). The result gets "success" true and the returned value
     * as "data", or "success" false and "msg" when the class or method cannot be found; it is then
     * added to list. An exception of the method itself is passed on to the caller.
     */
    public static void invokeClass(Map<String, Object> params, List<Map<String, Object>> list, Map<String, Object> result,
            String classforname) {
        String[] names = classforname.split("#");
        Object instance;
        Method method;
        try {
            Class<?> type = Class.forName(names[0].trim());
            instance = type.getDeclaredConstructor().newInstance();
            method = findMethod(type, names.length > 1 ? names[1].trim() : "");
        } catch (ReflectiveOperationException | RuntimeException e) {
            method = null;
            instance = null;
        }
        if (method == null) {
            result.put("success", Boolean.FALSE);
            result.put("msg", String.format(ResManager.loadKDString("商旅集成,接口插件%s不存在。", "TripClassUtil_0",
                    "fi-er-business"), classforname));
            list.add(result);
            return;
        }
        try {
            Object data = method.getParameterCount() == 0 ? method.invoke(instance) : method.invoke(instance, params);
            result.put("success", Boolean.TRUE);
            result.put("data", data);
            list.add(result);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDBizException(String.valueOf(cause.getMessage()));
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static Method findMethod(Class<?> type, String name) {
        Method noArgs = null;
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(Map.class)) {
                return method;
            }
            if (method.getParameterCount() == 0) {
                noArgs = method;
            }
        }
        return noArgs;
    }
}
