/*
 * Walks the archive list once it has been fetched, asks the download tracker for each issue that
 * has both ids, and then reports the whole list back to the archive. The updater holds no state
 * beyond its two collaborators, so start can be called again to repeat the pass.
 */
package com.ralsavia.reader.model.archive;

import android.util.Log;

import com.ralsavia.paperlitcore.api.DownloadTracker;
import com.ralsavia.reader.model.ArchiveEntry;
import com.ralsavia.reader.model.ResultCallback;

import java.util.ArrayList;

/**
 * Brings the archived issues up to date once connectivity is back: fetching the archive replays
 * the commands queued while offline and refreshes its local copy, then the server is asked again
 * for each archived issue and the archive is told the list has changed.
 */
public class ArchiveUpdater {

    private final ArchiveStatusChecker archive;
    private final DownloadTracker downloadTracker;

    public ArchiveUpdater(ArchiveStatusChecker archive, DownloadTracker downloadTracker) {
        this.archive = archive;
        this.downloadTracker = downloadTracker;
    }

    /**
     * The archive delivers its list on a background thread, where the issues are refreshed. An
     * issue that fails is logged and skipped.
     */
    public void start() {
        archive.fetchIssues(new ResultCallback<ArrayList<ArchiveEntry>>() {
            @Override
            public void onResult(ArrayList<ArchiveEntry> entries) {
                // A null list ends the pass early, so onIssuesChanged is not called.
                if (entries == null) {
                    return;
                }
                for (ArchiveEntry entry : entries) {
                    // Entries lacking either id are skipped here but still reach onIssuesChanged
                    // below.
                    if (entry.getPublicationId() == null || entry.getIssueId() == null) {
                        continue;
                    }
                    try {
                        downloadTracker.getIssue(entry.getPublicationId(), entry.getIssueId(), true);
                    } catch (Exception e) {
                        // Catching every exception keeps one failing issue from stopping the rest
                        // of the loop.
                        Log.e("Ralsavia", "ArchiveUpdater - unable to update issue " + entry.getIssueId() + ": " + e.getMessage());
                    }
                }
                archive.onIssuesChanged(entries);
            }
        }, null);
    }
}
