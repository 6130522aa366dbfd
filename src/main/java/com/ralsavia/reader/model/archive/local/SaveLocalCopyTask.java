/*
 * A background task that writes a list of archive entries into IssueDatabase with saveAll and then
 * reports completion on the main thread through onPostExecute. When archive is null nothing is
 * saved, but completion is still reported.
 */
package com.ralsavia.reader.model.archive.local;

import android.os.AsyncTask;

import com.ralsavia.reader.model.ArchiveEntry;
import com.ralsavia.reader.model.archive.IssueDatabase;
import com.ralsavia.reader.util.CompletionCallback;

import java.util.ArrayList;

public class SaveLocalCopyTask extends AsyncTask<Void, Void, Void> {

    private final ArrayList<ArchiveEntry> issues;
    private final CompletionCallback callback;
    private final IssueDatabase archive;

    public SaveLocalCopyTask(IssueDatabase archive, ArrayList<ArchiveEntry> issues,
            CompletionCallback callback) {
        this.archive = archive;
        this.callback = callback;
        this.issues = issues;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (archive != null){
            archive.saveAll(this.issues);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        finish(result);
    }

    protected void finish(Void v) {
        super.onPostExecute(v);

        // callback is invoked without a null check, so it must be non-null.
        this.callback.onComplete();
    }


}
