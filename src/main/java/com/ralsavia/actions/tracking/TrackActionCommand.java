/*
 * Bridge command that tracks an action. The first argument is the action name; the second is
 * parsed into TrackingParams, whose values go to the Tracker. The page gets an empty success, or
 * the JSON error message when an argument is missing.
 */
package com.ralsavia.actions.tracking;

import android.content.Context;
import android.util.Log;

import com.ralsavia.actions.ActionsInjector;
import com.ralsavia.reader.bridge.JsCommand;
import com.ralsavia.reader.tracking.Tracker;
import com.ralsavia.reader.util.JsCallback;
import com.ralsavia.reader.util.TrackingParams;

import org.json.JSONArray;
import org.json.JSONException;

public class TrackActionCommand implements JsCommand {

    Tracker tracker;

    public TrackActionCommand() {
        ActionsInjector.inject(this);
    }

    @Override
    public void execute(Context context, JSONArray args,
                  JsCallback callback) {
        try {
            // toString accepts any JSON value at index 1, a string or a nested object alike, and
            // gives its text to TrackingParams.
            TrackingParams eventObj = new TrackingParams(args.get(1).toString());
            // args[0] must be a JSON string for this cast to succeed.
            tracker.trackAction((String) args.get(0), eventObj.values());
            callback.success("");
        } catch (JSONException e) {
            Log.w("Ralsavia", "PPGapTrackAction.execute - unable to track", e);
            callback.error(e.getMessage());
        }
    }
}
