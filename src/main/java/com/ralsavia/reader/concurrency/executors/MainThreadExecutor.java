/*
 * Hands tasks over to ReaderApp to run on the main thread.
 */
package com.ralsavia.reader.concurrency.executors;

import com.ralsavia.reader.ReaderApp;

import java.util.concurrent.Executor;

/**
 * Runs work on the main (UI) thread.
 */
public class MainThreadExecutor implements Executor {

    @Override
    public void execute(Runnable task) {
        ReaderApp.runOnMain(task);
    }

    /**
     * Another name for execute, for callers used to posting tasks.
     */
    public void post(Runnable task) {
        execute(task);
    }
}
