/*
 * Holds back the advertising's bridge commands until the web app has signalled that the
 * advertising is ready. Before that, enqueue stores each command with its arguments and callback.
 * onAdvReady sets the flag and runs the stored commands in the order they arrived, and later
 * commands run at once.
 */
package com.ralsavia.reader.advertising.manager;

import android.webkit.WebView;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.util.JsCallback;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The advertising's bridge commands that arrive before the web app has signalled "adv ready" are
 * queued here and run, in arrival order, once it has.
 */
public class AdvManager {

    private final List<PendingCommand> pending = new ArrayList<PendingCommand>();
    /**
     * Guarded by this object's lock and only ever goes from false to true.
     */
    private boolean ready;

    public synchronized boolean isReady() {
        return ready;
    }

    /**
     * No web view is set aside for the advertising: each command waits for "adv ready".
     */
    public WebView getWebView() {
        return null;
    }

    public void enqueue(DeferredAdvCommand command, JSONArray args, JsCallback callback) {
        // The check and the queueing happen under the lock, so a command cannot fall between a
        // check and onAdvReady's drain; the command itself then runs outside the lock.
        boolean runNow;
        synchronized (this) {
            runNow = ready;
            if (!runNow) {
                pending.add(new PendingCommand(command, args, callback));
            }
        }
        if (runNow) {
            command.execute(ReaderApp.getInstance(), args, callback);
        }
    }

    public void onAdvReady() {
        List<PendingCommand> toRun;
        synchronized (this) {
            ready = true;
            // The queue is copied and emptied under the lock, so commands queued earlier run once
            // only, and a command that calls enqueue while running does not block on this lock.
            toRun = new ArrayList<PendingCommand>(pending);
            pending.clear();
        }
        // Runs on the caller's thread, in the order the commands arrived.
        for (PendingCommand p : toRun) {
            p.command.execute(ReaderApp.getInstance(), p.args, p.callback);
        }
    }

    private static class PendingCommand {
        final DeferredAdvCommand command;
        final JSONArray args;
        final JsCallback callback;

        PendingCommand(DeferredAdvCommand command, JSONArray args, JsCallback callback) {
            this.command = command;
            this.args = args;
            this.callback = callback;
        }
    }
}
