/*
 * Bridge command that asks the ImageLoader to fetch a file under a key and a path. It hands the
 * page the absolute path of the resulting local file, or the loader's error message.
 */
package com.ralsavia.actions.reader;

import android.content.Context;

import com.ralsavia.reader.bridge.JsCommand;
import com.ralsavia.reader.util.JsCallback;
import com.ralsavia.reader.util.loader.ContentLoadCallback;
import com.ralsavia.reader.util.loader.ImageLoader;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class GetCachedFileCommand implements JsCommand {

    @Override
    public void execute(Context context, JSONArray args, JsCallback callback) {
        try {
            // The key is args[0] and the path args[1]; if either is missing, the JSON error
            // message is returned and no load starts.
            loadCachedFile(args.getString(0), args.getString(1), callback);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error(e.getMessage());
        }
    }

    /**
     * Loads one file to cache
     *
     * @param key
     * @param path
     * @param callback
     */
    private void loadCachedFile(String key, String path, JsCallback callback) {
        ContentLoadCallback loadCallback = new ContentLoadCallback() {

            @Override
            public void onLoaded(String url, File file) {
                // Unlike CacheUrlCommand.loadCachedUrl, no trailing slash is added when the result
                // is a directory.
                String path = file.getAbsolutePath();

                callback.success(path);
            }

            @Override
            public void onError(String slug, Exception ex) {
                // The message stays null when the loader supplies no exception, so the page may
                // receive a null error.
                String message = null;
                if (ex != null) {

                    message = ex.getMessage();
                }
                callback.error(message);

            }
        };
        ImageLoader.getInstance().loadFile(key, path, loadCallback);
    }
}
