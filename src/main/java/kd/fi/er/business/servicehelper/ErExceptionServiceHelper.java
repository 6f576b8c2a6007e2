package kd.fi.er.business.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception helpers for logs.
 */
public class ErExceptionServiceHelper {

    private ErExceptionServiceHelper() {
    }

    /** The exception's full stack trace, causes included, as text. */
    public static String getStackTrace(Exception e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
