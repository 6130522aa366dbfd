/*
 * Bridge command that loads the local archive and reshapes its flat list of entries into a JSON
 * array of publications. Each publication holds its ID, its name and an array of its issues.
 * Grouping works on runs of equal publication ID, so it relies on entries arriving ordered by
 * publication. When the archive result arrives, the callback gets success, with an empty array for
 * a null or empty archive.
 */
package com.ralsavia.actions.reader;

import android.content.Context;
import android.util.Log;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.bridge.JsCommand;
import com.ralsavia.reader.model.ArchiveEntry;
import com.ralsavia.reader.model.ResultCallback;
import com.ralsavia.reader.util.JsCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetArchivedIssuesCommand implements JsCommand {

    @Override
    public void execute(Context context, JSONArray args, JsCallback callback) {
        loadArchivedIssues(callback);
    }

    /**
     * Fetches the local archive, if any and passes it back to the application
     *
     * @param callback
     */
    private void loadArchivedIssues(JsCallback callback) {

        ReaderApp.getInstance().getIssueDetails().loadArchive(new ResultCallback<ArrayList<ArchiveEntry>>() {
            @Override
            public void onResult(ArrayList<ArchiveEntry> entries) {
                JSONArray publications = new JSONArray();

                // A null or empty list skips the grouping entirely and leaves publications empty.
                if ((entries != null) && (entries.size() > 0)) {
                    // publication holds the ID of the group being filled. A change of ID closes
                    // the current object and opens the next.
                    String publication = "";
                    JSONObject publicationObject = null;
                    JSONArray issues = null;
                    for (int i = 0; i < entries.size(); i++) {
                        ArchiveEntry entry = entries.get(i);
                        try {
                            // Example: entries A1, A2, B1 give two objects, A with issues [A1, A2]
                            // and B with [B1]. Entries ordered A, B, A would give three objects,
                            // with A appearing twice.
                            if (!entry.getPublicationId().equals(publication)) {
                                if (publicationObject != null) {
                                    // A group is added only when the next one starts, which is why
                                    // the last group needs the extra put after the loop.
                                    publications.put(publicationObject);
                                }
                                publicationObject = new JSONObject();
                                issues = new JSONArray();
                                // The issues array is attached before it is filled. The object
                                // keeps a reference to it, so issues added later still appear in
                                // the output.
                                publicationObject.put("issues", issues);
                                publicationObject.put("publicationId", entry.getPublicationId());
                                publicationObject.put("publicationName", entry.getPublicationName());
                                publication = entry.getPublicationId();
                            }
                            JSONObject issue = new JSONObject();
                            issue.put("issueName", entry.getIssueName());
                            issue.put("issueId", entry.getIssueId());
                            issue.put("aspectRatio", entry.getAspectRatio());
                            issue.put("publicationId", entry.getPublicationId());
                            issues.put(issue);
                        } catch (JSONException e) {
                            // A failing put drops only the current entry's data; the loop carries
                            // on with the next entry.
                            Log.e("Ralsavia", "PPGapGetArchivedIssues.onArchiveLoaded - JSONException, error parsing data: " + e.getMessage());
                        }
                    }
                    //Add the last publicationObject
                    if (publicationObject != null) {
                        publications.put(publicationObject);
                    }

                }

                // The JSONArray itself is passed to success, not its string form.
                callback.success(publications);
            }

        }, null);
    }

}
