// Stand-in for the platform: list checks.
package kd.bos.org.utils;

import java.util.Collection;

public class Utils {
    public static boolean isListEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isListNotEmpty(Collection<?> list) {
        return !isListEmpty(list);
    }
}
