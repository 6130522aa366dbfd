/*
 * A bridge command that AdvManager can hold back and run later, with the arguments and callback it
 * was first given.
 */
package com.ralsavia.reader.advertising.manager;

import android.content.Context;

import com.ralsavia.reader.util.JsCallback;

import org.json.JSONArray;

/**
 * A bridge command that the AdvManager can queue and run once the advertising is ready.
 */
public interface DeferredAdvCommand {

    void execute(Context context, JSONArray args, JsCallback callback);
}
