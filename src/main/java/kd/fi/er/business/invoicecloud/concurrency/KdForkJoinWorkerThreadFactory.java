/*
 * Worker threads of the invoice query pools: named "kd-invoice-query-N", daemon threads (so a
 * pool left behind does not keep the program alive), with the class loader of the thread that
 * created the factory, so plugin classes stay loadable inside the tasks.
 */
package kd.fi.er.business.invoicecloud.concurrency;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

public class KdForkJoinWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {

    private final AtomicInteger count = new AtomicInteger();
    private final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    @Override
    public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
        ForkJoinWorkerThread thread = new ForkJoinWorkerThread(pool) {
        };
        thread.setName("kd-invoice-query-" + count.incrementAndGet());
        thread.setDaemon(true);
        thread.setContextClassLoader(classLoader);
        return thread;
    }
}
