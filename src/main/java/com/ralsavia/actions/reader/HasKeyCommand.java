/*
 * Bridge command that tells the page whether the ResourceCache supplied at construction holds a
 * given key. It answers with the string "true" or "false", not with a boolean.
 */
package com.ralsavia.actions.reader;

import android.content.Context;

import com.ralsavia.actions.ResourceCache;
import com.ralsavia.reader.bridge.JsCommand;
import com.ralsavia.reader.util.JsCallback;

import org.json.JSONArray;
import org.json.JSONException;

public class HasKeyCommand implements JsCommand {

    private final ResourceCache cache;

    public HasKeyCommand(ResourceCache cache) {
        this.cache = cache;
    }

    @Override
    public void execute(Context context, JSONArray jsonArray, JsCallback callback) {
        try {
            // Only the first argument is read and any extra ones are ignored; a missing one yields
            // "Invalid Arguments".
            checkKey(jsonArray.getString(0), callback);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error("Invalid Arguments");
        }
    }

    /**
     * Link with our cache to verify if it contains a specific key
     *
     * @param key
     * @param callback
     */
    private void checkKey(String key, JsCallback callback) {
        callback.success(String.valueOf(cache.containsKey(key)));
    }


}
