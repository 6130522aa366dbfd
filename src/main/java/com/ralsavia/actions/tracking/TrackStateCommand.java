/*
 * Bridge command that records a state. The first argument is the state name, and the second is
 * parsed into TrackingParams whose values are passed to Tracker.trackState. The reply is an empty
 * success, or the JSON error message.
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

public class TrackStateCommand implements JsCommand {

    Tracker tracker;

    public TrackStateCommand() {
        ActionsInjector.inject(this);
    }

    @Override
    public void execute(Context context, JSONArray args,
                  JsCallback callback) {
        try {
            // Any JSON value at index 1 is turned into text before TrackingParams parses it.
            TrackingParams eventObj = new TrackingParams(args.get(1).toString());
            // args[0] must be a JSON string for the cast to succeed.
            tracker.trackState((String) args.get(0), eventObj.values());
            callback.success("");
        } catch (JSONException e) {
            Log.w("Ralsavia", "PPGapTrackState.execute - unable to track", e);
            callback.error(e.getMessage());
        }
    }
}
