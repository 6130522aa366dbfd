package com.ralsavia.actions.adv;

import android.content.Context;
import android.webkit.WebView;

import com.ralsavia.actions.reader.CacheUrlCommand;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.advertising.manager.AdvManager;
import com.ralsavia.reader.advertising.manager.DeferredAdvCommand;
import com.ralsavia.reader.bridge.JsCommand;
import com.ralsavia.reader.util.JsCallback;
import com.ralsavia.reader.util.debug.ReaderChecks;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Extends {@linkplain CacheUrlCommand} command overriding {@linkplain #execute(Context, JSONArray, JsCallback)} in order to test
 * the {@linkplain WebView} the command is attached to against the one that is currently in use
 * by the adv manager; when they differ and the manager is not ready the command is handed to the manager.
 *
 */
public class WebViewCachedUrlCommand extends CacheUrlCommand implements DeferredAdvCommand, JsCommand {

    private final WebView webView;

    public WebViewCachedUrlCommand(WebView webView) {
        super();
        this.webView = webView;
    }

    /**
     * Runs the cached-URL load at once only when the adv manager is ready or already uses this
     * command's WebView. Otherwise the command hands itself, with its original arguments and
     * callback, to the manager.
     */
    @Override
    public void execute(Context context, JSONArray jsonArray, JsCallback callback) {

        try {

            AdvManager adv = ReaderApp.getInstance().getAdvertising();
            boolean ready = adv.isReady();

            if (adv.getWebView() == webView || ready) {
                int aging = 0;
                // Aging is the optional second element. It is 0 when absent, ["slug","3600"] gives
                // 3600, and non-numeric text gives Integer.MAX_VALUE after the debug check.
                if (jsonArray.length() > 1) {
                    try {
                        aging = Integer.parseInt(jsonArray.getString(1));
                    } catch (NumberFormatException e) {
                        aging = Integer.MAX_VALUE;
                        ReaderChecks.check(false, "Wrong aging parameter in configuration");
                        e.printStackTrace();
                    }
                }
                loadCachedUrl(jsonArray.getString(0), aging, callback);
            } else {
                adv.enqueue(this, jsonArray, callback);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A missing slug at index 0 also ends here.
            callback.error("Json Exception");
        }

    }
}
