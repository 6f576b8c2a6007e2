// Stand-in for the platform: reflection helpers.
package kd.bos.orm.util;

import java.lang.reflect.Method;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static void makeAccessible(Method method) {
        method.setAccessible(true);
    }
}
