// Stand-in for the platform: string checks.
package kd.bos.login.utils;

public class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
