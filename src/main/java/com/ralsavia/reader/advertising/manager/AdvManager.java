package com.ralsavia.reader.advertising.manager;

import android.content.Context;
import android.webkit.WebView;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.util.JsCallback;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the advertising web view. Bridge commands that arrive before the web app has signalled
 * "adv ready" are queued and run, in arrival order, once it has.
 */
public class AdvManager {

    private final List<PendingCommand> pending = new ArrayList<PendingCommand>();
    private WebView webView;
    private boolean ready;

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized WebView getWebView() {
        return webView;
    }

    public void enqueue(DeferredAdvCommand command, JSONArray args, JsCallback callback) {
        boolean runNow;
        synchronized (this) {
            runNow = ready;
            if (!runNow) {
                pending.add(new PendingCommand(command, args, callback));
            }
        }
        if (runNow) {
            command.execute(commandContext(), args, callback);
        }
    }

    public void onAdvReady() {
        List<PendingCommand> toRun;
        synchronized (this) {
            ready = true;
            toRun = new ArrayList<PendingCommand>(pending);
            pending.clear();
        }
        Context context = commandContext();
        for (PendingCommand p : toRun) {
            p.command.execute(context, p.args, p.callback);
        }
    }

    private Context commandContext() {
        WebView view = getWebView();
        return view != null ? view.getContext() : ReaderApp.getInstance();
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
