/*
 * Exception helpers for logs.
 */
package kd.fi.er.business.servicehelper;

import kd.fi.er.common.utils.ThrowableHelper;

/**
 * Exception helpers for logs.
 */
public class ErExceptionServiceHelper {

    private ErExceptionServiceHelper() {
    }

    /** The exception's full stack trace, causes included, as text. */
    public static String getStackTrace(Exception e) {
        return ThrowableHelper.toString(e);
    }
}
