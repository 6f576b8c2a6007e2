// Stand-in for the platform: the trace id of the current context.
package kd.bos.trace.util;

import kd.bos.context.RequestContext;

public class TraceIdUtil {
    public static String getCurrentTraceIdString() {
        return RequestContext.get().getTraceId();
    }
}
