/*
 * Gathers the answer of an asynchronous app call so a test can block on it. Every callback
 * (result, issue, completion, file or error) hands its argument to set. get polls the done flag
 * through AppHarness.waitFor, then returns what was stored.
 */
package com.ralsavia.testing;

import static org.junit.Assert.assertTrue;

import com.ralsavia.reader.model.ResultCallback;
import com.ralsavia.reader.model.issue.PPIssue;
import com.ralsavia.reader.util.CompletionCallback;
import com.ralsavia.reader.util.IssueListener;
import com.ralsavia.reader.util.IssueLoadListener;
import com.ralsavia.reader.util.loader.ContentLoadCallback;

import java.io.File;
import java.util.concurrent.Callable;

/** Takes the one answer of an asynchronous call, whichever callback it comes through; get() waits for it. */
public class Result<T> extends ContentLoadCallback
        implements ResultCallback<T>, IssueListener, IssueLoadListener, CompletionCallback {

    private volatile boolean done;
    private volatile Object value;

    /**
     * value is written before done, and both are volatile, so a reader that sees done as true also
     * sees the value. A later callback replaces the earlier answer.
     */
    private void set(Object answer) {
        value = answer;
        done = true;
    }

    @Override
    public void onResult(T result) {
        set(result);
    }

    @Override
    public void onIssue(PPIssue issue) {
        set(issue);
    }

    @Override
    public void onIssueLoaded(PPIssue issue) {
        set(issue);
    }

    @Override
    public void onComplete() {
        set(null);
    }

    @Override
    public void onLoaded(String url, File file) {
        set(file);
    }

    @Override
    public void onError(Exception e) {
        set(e);
    }

    @SuppressWarnings("unchecked")
    public T get() throws Exception {
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done;
            }
        }));
        // The cast is unchecked, so an exception or file from another callback comes back as T,
        // and a mismatch fails only where the caller uses it.
        return (T) value;
    }
}
