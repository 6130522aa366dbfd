/*
 * Bridge command that stores a key/value pair through the injected Tracker. It replies with an
 * empty success, or with the JSON error message when an argument is missing.
 */
package com.ralsavia.actions.adv;

import android.content.Context;

import com.ralsavia.actions.ActionsInjector;
import com.ralsavia.reader.bridge.JsCommand;
import com.ralsavia.reader.tracking.Tracker;
import com.ralsavia.reader.util.JsCallback;

import org.json.JSONArray;
import org.json.JSONException;

public class SaveSettingCommand implements JsCommand {

    /**
     * Package-private so SaveSettingCommandInjector can assign it; execute assumes it has been set
     * before any call.
     */
    Tracker tracker;

    public SaveSettingCommand() {
        ActionsInjector.inject(this);
    }

    @Override
    public void execute(Context context, JSONArray jsonArray, JsCallback jsCallback) {
        try {
            // Both arguments are read before saveSetting runs, so a missing value means nothing is
            // saved.
            String key = jsonArray.getString(0);//key
            String value = jsonArray.getString(1);//value
            tracker.saveSetting(key, value);
            jsCallback.success("");
        } catch (JSONException e) {
            jsCallback.error(e.getMessage());
        }
    }
}
