// Stand-in for the platform: runs a one-off task at once in the calling thread with the current context.
package kd.bos.threads;

import kd.bos.context.RequestContext;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        ThreadService.runAs(RequestContext.get(), () -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                LOG.error("task " + name + " failed", e);
            }
        });
    }
}
