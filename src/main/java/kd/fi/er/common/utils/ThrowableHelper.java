/*
 * Turns an exception into text for logs and messages: its full stack trace, causes included.
 */
package kd.fi.er.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an exception into text for logs and messages: its full stack trace, causes included.
 */
public class ThrowableHelper {

    private ThrowableHelper() {
    }

    public static String toString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        try (PrintWriter printWriter = new PrintWriter(writer)) {
            e.printStackTrace(printWriter);
        }
        return writer.toString();
    }
}
