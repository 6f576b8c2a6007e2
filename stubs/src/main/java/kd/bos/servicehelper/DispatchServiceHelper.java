// Stand-in for the platform: calls a service found in the classpath registry bizservices.properties
// (lines "cloud/app/Service=some.Class"); the class is created and its public method is picked by name and argument count.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static Properties registry;

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object[] params = args == null ? new Object[0] : args;
        String key = cloud + "/" + app + "/" + service;
        String className = registry().getProperty(key);
        if (className == null) {
            throw new KDBizException("no service registered as " + key + " in bizservices.properties");
        }
        try {
            Class<?> cls = Class.forName(className.trim());
            // Each call makes a new instance of the registered class and runs the method in this
            // process, while the platform sends the call to the service of the named cloud and
            // app.
            Object target = cls.getDeclaredConstructor().newInstance();
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == params.length && accepts(m, params)) {
                    return m.invoke(target, params);
                }
            }
            throw new KDBizException("service " + key + " has no method " + method + " with " + params.length + " arguments");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("service " + key + " cannot be called: " + e);
        }
    }

    private static boolean accepts(Method m, Object[] params) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (params[i] != null && !types[i].isPrimitive() && !types[i].isInstance(params[i])) {
                return false;
            }
        }
        return true;
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            Properties p = new Properties();
            try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("bizservices.properties")) {
                if (in != null) {
                    p.load(in);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            registry = p;
        }
        return registry;
    }
}
