/*
 * Bridge command that asks the application's issue details to load an issue named by publication
 * ID and issue ID. It replies to the page with an empty success once the load listener fires.
 * Missing arguments produce an error carrying the JSON message.
 */
package com.ralsavia.actions.reader;

import android.content.Context;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.bridge.JsCommand;
import com.ralsavia.reader.model.issue.PPIssue;
import com.ralsavia.reader.util.IssueLoadListener;
import com.ralsavia.reader.util.JsCallback;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloadIssueCommand implements JsCommand {

    @Override
    public void execute(Context context, JSONArray args, JsCallback jsCallback) {

        try {
            // Both IDs are read before loading starts, so a missing second argument fails without
            // triggering any load.
            String publicationId = args.getString(0);
            String issueId = args.getString(1);
            loadIssue(publicationId, issueId, jsCallback);
        } catch (JSONException e) {
            e.printStackTrace();
            jsCallback.error(e.getMessage());
        }
    }

    /**
     * Loads the issue with the given publication and issue IDs and answers the callback once it is loaded
     *
     * @param publicationId
     * @param issueId
     * @param callback
     */
    private void loadIssue(String publicationId, String issueId, JsCallback callback) {

        // The false and true flags are passed through to loadIssue as they are. The callback is
        // answered only from onIssueLoaded, the one listener method overridden here.
        ReaderApp.getInstance().getIssueDetails().loadIssue(publicationId, issueId, false, new IssueLoadListener() {

            @Override
            public void onIssueLoaded(PPIssue issue) {
                callback.success("");
            }
        }, true);
    }
}
