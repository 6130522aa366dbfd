package com.ralsavia.actions.reader;

import android.content.Context;

import com.ralsavia.reader.bridge.JsCommand;
import com.ralsavia.reader.util.JsCallback;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.debug.ReaderChecks;
import com.ralsavia.reader.util.loader.ContentLoadCallback;
import com.ralsavia.reader.util.loader.ImageLoader;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Caches a URL through ImageLoader and answers with the local path. WebViewCachedUrlCommand
 * extends this class.
 */
public class CacheUrlCommand implements JsCommand {

    @Override
    public void execute(Context context, JSONArray jsonArray, JsCallback callback) {
        try {
            // With only a slug, aging stays 0. ["slug","60"] gives 60, and a non-numeric value
            // gives Integer.MAX_VALUE after the debug check.
            int aging = 0;

            if (jsonArray.length() > 1) {
                try {
                    aging = Integer.parseInt(jsonArray.getString(1));
                } catch (NumberFormatException e) {
                    ReaderChecks.check(false, "Wrong aging parameter in configuration");
                    e.printStackTrace();
                    aging = Integer.MAX_VALUE;
                }
            }
            loadCachedUrl(jsonArray.getString(0), aging, callback);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error("Wrong Parameters");
        } catch (NumberFormatException e) {
            e.printStackTrace();
            callback.error("Wrong Parameters");
        }

    }

    /**
     * Create a signature for the requested slug and then execute an ImageLoad loading the request.
     * Once the request loads the cached file is returned to the webview after putting it in standard form (i.e. the path to a directory ends with "/")
     *
     * @param slug
     * @param aging
     * @param callback
     */
    protected void loadCachedUrl(String slug, int aging, JsCallback callback) {

        // The loader is keyed by the slug's signature, not the raw slug.
        String signature = StringUtils.createSignature(slug);
        ContentLoadCallback loadCallback = new ContentLoadCallback() {

            @Override
            public void onLoaded(String url, File file) {
                String path = file.getAbsolutePath();
                if (file.isDirectory() && !path.endsWith("/")) {
                    // For example, directory "/cache/abc" becomes "/cache/abc/", while a file path
                    // "/cache/abc.png" is unchanged.
                    path += "/";
                }
                callback.success(path);
            }

            @Override
            public void onError(String slug, Exception ex) {
                String message = null;
                if (ex != null) {

                    message = ex.getMessage();
                }
                // A null exception yields error(null).
                callback.error(message);

            }
        };
        ImageLoader.getInstance().loadUrl(signature, aging, loadCallback);
    }
}
