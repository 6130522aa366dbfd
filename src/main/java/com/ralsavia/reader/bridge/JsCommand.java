/*
 * A command that the JavaScript bridge runs: it gets the caller's context and arguments and
 * answers through the callback.
 */
package com.ralsavia.reader.bridge;

import android.content.Context;

import com.ralsavia.reader.util.JsCallback;

import org.json.JSONArray;

/**
 * A command of the JavaScript bridge. The web content calls it with its arguments and gets its
 * answer through the callback.
 */
public interface JsCommand {

    void execute(Context context, JSONArray args, JsCallback callback);
}
