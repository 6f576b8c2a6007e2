/*
 * Builds a ForkJoinPool sized from the machine rather than from the caller: parallelism is
 * availableProcessors times four, so 8 processors give 32. The pool has no uncaught-exception
 * handler and uses LIFO (non-async) queues, and only factory is passed through.
 */
package kd.fi.er.business.invoicecloud.concurrency;

import java.util.concurrent.ForkJoinPool;

public class KdForkJoinPoolWrapper {

    /**
     * 创建并行度为处理器数4倍的ForkJoinPool，parallelism、handler、asyncMode参数不生效
     *
     * @param parallelism            并行度
     * @param factory                工作线程工厂
     * @param handler                抛出异常后的handler
     * @param asyncMode              是否开启异步
     */
    public static ForkJoinPool wrapper(int parallelism,
            ForkJoinPool.ForkJoinWorkerThreadFactory factory,
            Thread.UncaughtExceptionHandler handler, boolean asyncMode) {
        return new ForkJoinPool(Runtime.getRuntime().availableProcessors() * 4, factory, null,
                false);
    }
}
