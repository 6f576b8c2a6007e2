// Stand-in for the platform: binds a context to the calling thread.
package kd.bos.context;

public class RequestContextThreadBinder {
    public static void bind(RequestContext rc) {
        RequestContext.bindToThread(rc);
    }
}
