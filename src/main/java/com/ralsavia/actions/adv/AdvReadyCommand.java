/*
 * Bridge command that forwards an "adv ready" signal from the web page to the application's
 * advertising component. It then answers the JavaScript callback with an empty success string,
 * whether or not the signal could be delivered.
 */
package com.ralsavia.actions.adv;

import android.content.Context;
import android.util.Log;

import com.ralsavia.reader.ReaderContext;
import com.ralsavia.reader.bridge.JsCommand;
import com.ralsavia.reader.util.JsCallback;

import org.json.JSONArray;

public class AdvReadyCommand implements JsCommand {

    @Override
    public void execute(Context context, JSONArray args, JsCallback callback) {
        try {
            // The cast assumes the application context is a ReaderContext. If it is not, or the
            // advertising call fails, the exception is caught below and only logged.
            ReaderContext readerContext = (ReaderContext) context.getApplicationContext();
            readerContext.getAdvertising().onAdvReady();
        } catch (Exception e) {
            Log.d("Ralsavia", "ADVReadyCommand.execute - exception trying to send the adv ready signal to the adv manager: ", e);
        }

        // This runs after the try block, so the page receives success even when the signal never
        // reached the manager.
        callback.success("");
    }

}
