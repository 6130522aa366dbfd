/*
 * Runs tasks off the main thread on a shared thread pool.
 */
package com.ralsavia.reader.concurrency.executors;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a pool of background threads.
 */
public class BackgroundExecutor implements Executor {

    /**
     * A cached pool reuses idle threads and starts new ones when every thread is busy, so tasks
     * are never kept waiting in a queue.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    @Override
    public void execute(Runnable task) {
        pool.execute(task);
    }
}
