/*
 * Caches PPIssue objects in a map and hands each one to a fresh IssueLoader, whose callbacks write
 * the loaded issue back into the map. Two key forms share the map: "name|date" from findIssue,
 * e.g. "news|2015-01-01", and "publicationId/issueId" from the id-based loadIssue, so one issue
 * reached both ways is held as two objects. This object's lock guards lookups and the selected
 * field, while loading runs unlocked.
 */
package com.ralsavia.reader.model.issue;

import android.util.Log;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.ArchiveEntry;
import com.ralsavia.reader.model.ResultCallback;
import com.ralsavia.reader.util.IssueLoadListener;
import com.ralsavia.reader.util.loader.ContentLoadCallback;
import com.ralsavia.reader.util.loader.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the issues the app has asked for and loads them through IssueLoaders made by the factory.
 * findIssue selects the issue that loadIssue(callback, refresh) loads.
 */
public class IssueRepository {

    private final IssueLoaderFactory loaderFactory;
    private final Map<String, PPIssue> issues = new HashMap<>();
    /**
     * Set by findIssue and moved to the loaded object by remember; null until findIssue is first
     * called.
     */
    private PPIssue selected;

    public IssueRepository(IssueLoaderFactory loaderFactory) {
        this.loaderFactory = loaderFactory;
    }

    /**
     * Returns the known issue with this internal name and date, or a new one named after its stored
     * entry, and selects it.
     */
    public synchronized PPIssue findIssue(String name, String date) {
        // A null name or date still forms a key, "null|...", through string concatenation.
        String key = name + "|" + date;
        PPIssue issue = issues.get(key);
        if (issue == null) {
            issue = new PPIssue(name, date);
            // Only a new issue reads the database; a cached one keeps whatever names it already
            // had.
            ArchiveEntry entry = ReaderApp.getInstance().getDatabase().find(name, date);
            if (entry != null) {
                issue.setPublicationName(entry.getPublicationName());
                issue.setIssueName(entry.getIssueName());
            }
            issues.put(key, issue);
        }
        selected = issue;
        return issue;
    }

    /**
     * Loads the selected issue. The callback hears onIssueReady once the issue data is fetched,
     * then onLoaded(PPIssue) and onIssueLoaded(PPIssue) with the loaded issue, or onError.
     */
    public void loadIssue(final ContentLoadCallback callback, boolean refresh) {
        final PPIssue issue;
        synchronized (this) {
            issue = selected;
        }
        // Without a prior findIssue, the error is reported at once on the calling thread and no
        // loader starts.
        if (issue == null) {
            callback.onError(new IllegalStateException("No issue selected"));
            return;
        }
        final String key = issue.getName() + "|" + issue.getIssueDate();
        startLoader(issue, new ContentLoadCallback() {
            @Override
            public void onIssueReady(PPIssue ready) {
                callback.onIssueReady(ready);
            }

            @Override
            public void onIssueLoaded(PPIssue loaded) {
                // Remembered before notifying, so a callback that looks up this key again gets the
                // loaded object.
                remember(key, loaded);
                callback.onLoaded(loaded);
                callback.onIssueLoaded(loaded);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        }, refresh);
    }

    /**
     * Loads the issue with the given publication and issue ids, fetching its file first when it
     * is not downloaded. With makeCurrent the loaded issue becomes the app's current issue. Only a
     * successful load reaches the listener; a failed one is logged.
     */
    public void loadIssue(String publicationId, String issueId, boolean refresh,
            final IssueLoadListener listener, final boolean makeCurrent) {
        final String key = publicationId + "/" + issueId;
        PPIssue issue;
        synchronized (this) {
            issue = issues.get(key);
            if (issue == null) {
                // The issue id doubles as the name and the date stays null; the publication name
                // comes from the content repository.
                issue = new PPIssue(issueId, null);
                issue.setPublicationId(publicationId);
                issue.setPublicationName(ReaderApp.getInstance().getContentProvider().getRepository().findName(publicationId));
                issues.put(key, issue);
            }
        }
        startLoader(issue, new ContentLoadCallback() {
            // Runs on the loader's thread once the issue's data is known, before its file is read.
            @Override
            public void onIssueReady(PPIssue ready) {
                try {
                    ImageLoader files = ImageLoader.getInstance();
                    // The file is fetched to the path from getFile before the loader reads it; an
                    // IOException is only logged, and loading continues.
                    files.fetch(ready.getUrl(), files.getFile(ready.getDefaultFileName(), true), Integer.MAX_VALUE);
                } catch (IOException e) {
                    Log.w("Ralsavia", "IssueRepository.loadIssue - unable to fetch issue " + key + ": " + e.getMessage());
                }
            }

            @Override
            public void onIssueLoaded(PPIssue loaded) {
                remember(key, loaded);
                if (makeCurrent) {
                    // makeCurrent is applied after remember, so the current issue is the same
                    // object the map now holds.
                    ReaderApp.getInstance().setCurrentIssue(loaded);
                }
                if (listener != null) {
                    listener.onIssueLoaded(loaded);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e("Ralsavia", "IssueRepository.loadIssue - unable to load issue " + key, e);
            }
        }, refresh);
    }

    /**
     * Delivers the archived issues, sorted by name; names, when given, keep only those issues.
     */
    public void loadArchive(ResultCallback<ArrayList<ArchiveEntry>> callback, ArrayList<String> names) {
        ReaderApp.getInstance().getArchiveStatusChecker().fetchSorted(callback, names);
    }

    private void startLoader(PPIssue issue, ContentLoadCallback callback, boolean refresh) {
        // Each call gets its own loader from the factory, and setIssue precedes start so the
        // loader has its issue when it begins.
        IssueLoader loader = loaderFactory.createIssueLoader();
        loader.setIssue(issue);
        loader.start(callback, refresh);
    }

    // A folio issue comes back as a new PPIssueFolio, which replaces the issue it was made from.
    private synchronized void remember(String key, PPIssue loaded) {
        // The comparison is by identity: the selection moves only when it still points at the
        // object stored under this key, so a findIssue for another issue in the meantime is kept.
        if (selected == issues.get(key)) {
            selected = loaded;
        }
        issues.put(key, loaded);
    }
}
