/*
 * Bridge command that passes its first argument, a link, to ReaderApp.openLink with the calling
 * context and replies with an empty success. A missing argument yields a "Json Exception" error.
 */
package com.ralsavia.actions.reader;

import android.content.Context;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.bridge.JsCommand;
import com.ralsavia.reader.util.JsCallback;

import org.json.JSONArray;
import org.json.JSONException;

public class OpenCommand implements JsCommand {

    @Override
    public void execute(Context context, JSONArray args, JsCallback callback) {
        try {
            ReaderApp.openLink(context, args.getString(0));
            callback.success("");
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error("Json Exception");
        }
    }
}
