/*
 * Drives one SSO login in a WebView dialog: start() builds and loads it on the UI thread, show()
 * displays it, and handleResult catches the page's final URL, closes the dialog and passes the
 * decoded data to the listener. The finished flag, set by a result or a cancel, silences later
 * page-finished events and show() calls. Nothing resets that flag, so an instance serves one
 * login.
 */
package com.ralsavia.paperlitcore.sso;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralsavia.paperlitcore.SsoLoginListener;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.util.logging.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SSO login page in a dialog. start() loads the configured page without showing it; the
 * listener hears when the page has finished loading and may show() it then. The page ends the
 * login by opening "ralsavia://sso/success?data=<json>" or "ralsavia://sso/failure?data=<json>",
 * whose result the listener hears on the app's background executor; cancelling the dialog
 * reports onCancel.
 */
public class SsoLoginView {

    private static final String RESULT_PREFIX = "ralsavia://sso/";

    private final Activity activity;
    private final SsoLoginListener listener;
    /**
     * Null until load() has run on the UI thread; show() checks for that.
     */
    private Dialog dialog;
    private boolean finished;

    public SsoLoginView(Activity activity, SsoLoginListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void start() {
        // The WebView and Dialog are created on the UI thread, so the load is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    public void show() {
        // Ignored before loading has happened, while already showing, or after the login ended.
        if (dialog != null && !dialog.isShowing() && !finished) {
            dialog.show();
        }
    }

    private void load() {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading result URLs; any other URL loads
                // as usual.
                return handleResult(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page may finish loading after a result or cancel; the listener is not told
                // then.
                if (!finished) {
                    listener.onPageFinished(SsoLoginView.this);
                }
            }
        });
        dialog = new Dialog(activity);
        dialog.setContentView(webView);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Marked finished before notifying, so later page callbacks and show() calls do
                // nothing.
                finished = true;
                listener.onCancel();
            }
        });
        webView.loadUrl(ReaderApp.getInstance().getConfiguration().getSsoPageUrl());
    }

    private boolean handleResult(String url) {
        if (url == null || !url.startsWith(RESULT_PREFIX)) {
            return false;
        }
        // Set before dismissing, so a page-finished event arriving afterwards is ignored.
        finished = true;
        dialog.dismiss();
        final Uri uri = Uri.parse(url);
        // The data is read before the hand-off; missing or unreadable data gives an empty object,
        // so the listener never receives null.
        final JSONObject data = readData(uri.getQueryParameter("data"));
        // The listener may make requests, so the result reaches it off the main thread.
        ReaderApp.getInstance().getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Any last path segment other than "success", such as "failure", is reported as a
                // failure.
                if ("success".equals(uri.getLastPathSegment())) {
                    listener.onSuccess(data);
                } else {
                    listener.onFailure(data);
                }
            }
        });
        return true;
    }

    private JSONObject readData(String data) {
        // A missing "data" parameter yields an empty object.
        if (data == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            AppLogger.warn("SsoLoginView - unreadable result data: " + e.getMessage());
            return new JSONObject();
        }
    }
}
