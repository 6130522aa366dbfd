package com.ralsavia.reader.util;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers a bridge command of a web page by calling the page's JavaScript callback function:
 * {@code callback(true, result)} on success, {@code callback(false, message)} on error.
 */
public class JsCallback {

    private final WebView webView;
    private final String callbackName;

    public JsCallback(WebView webView, String callbackName) {
        this.webView = webView;
        this.callbackName = callbackName;
    }

    public void success(String result) {
        answer(true, quote(result));
    }

    public void success(JSONObject result) {
        answer(true, result == null ? "null" : result.toString());
    }

    public void success(JSONArray result) {
        answer(true, result == null ? "null" : result.toString());
    }

    public void error(String message) {
        answer(false, quote(message));
    }

    private static String quote(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }

    private void answer(boolean success, String argument) {
        if (webView == null || callbackName == null || callbackName.length() == 0) {
            return;
        }
        final String script = callbackName + "(" + success + ", " + argument + ");";
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
