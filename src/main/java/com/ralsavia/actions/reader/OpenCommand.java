package com.ralsavia.actions.reader;

import android.content.Context;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.bridge.JsCommand;
import com.ralsavia.reader.util.JsCallback;

import org.json.JSONArray;
import org.json.JSONException;

public class OpenCommand implements JsCommand {

    @Override
    public void execute(Context paramContext, JSONArray paramJSONArray, JsCallback paramJsCallback) {
        try {
            // Element 0 is the link to open. Success is sent once openLink returns; a missing
            // element answers "Json Exception".
            ReaderApp.openLink(paramContext, paramJSONArray.getString(0));
            paramJsCallback.success("");
        } catch (JSONException e) {
            e.printStackTrace();
            paramJsCallback.error("Json Exception");
        }
    }
}
