// Stand-in for the platform: runs each task at once in the calling thread, under the given context, so a run ends with
// everything it started done. A failing task is logged, as a pool thread would.
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadService {
    private static final Log LOG = LogFactory.getLog(ThreadService.class);

    public static void execute(Runnable task, TaskType type, RequestContext rc) {
        runAs(rc, () -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                LOG.error("task of " + type + " failed", e);
            }
        });
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type, RequestContext rc) {
        FutureTask<T> future = new FutureTask<>(task);
        runAs(rc, future);
        return future;
    }

    /** Runs the task with rc bound to this thread, then binds the caller's context again. */
    public static void runAs(RequestContext rc, Runnable task) {
        RequestContext caller = RequestContext.get();
        RequestContextThreadBinder.bind(rc == null ? caller : rc);
        try {
            task.run();
        } finally {
            RequestContextThreadBinder.bind(caller);
        }
    }
}
