/*
 * Contract that callers program against for the issue archive: lookups and local storage by
 * internal name and date, downloads reported to an IssueListener, and asynchronous fetches and
 * checks answered through callbacks. ArchiveUpdater calls fetchIssues and then passes the list it
 * received to onIssuesChanged, and IssueRepository hands its archive loading to fetchSorted.
 */
package com.ralsavia.reader.model.archive;

import com.ralsavia.reader.model.ArchiveEntry;
import com.ralsavia.reader.model.ResultCallback;
import com.ralsavia.reader.model.ValueCallback;
import com.ralsavia.reader.model.issue.PPIssue;
import com.ralsavia.reader.util.CompletionCallback;
import com.ralsavia.reader.util.IssueListener;

import java.util.ArrayList;

/**
 * The issue archive: issues stored on the device and the remote archive of the user's issues.
 * Issues are identified by internal name and date.
 */
public interface ArchiveStatusChecker {

    ArchiveEntry findIssue(String name, String date);

    boolean hasIssueLocal(String name, String date);

    boolean isIssueDownloaded(String name, String date, Boolean pdf);

    void storeLocalIssue(PPIssue issue);

    void storeLocalPair(String name, String date);

    void onIssuesChanged(ArrayList<ArchiveEntry> list);

    void downloadIssue(String name, String date, Boolean forcePdf, IssueListener listener, boolean storeOnFail);

    /**
     * toList, when not empty, keeps only the entries with those names.
     */
    void fetchIssues(ResultCallback<ArrayList<ArchiveEntry>> callback, ArrayList<String> toList);

    void fetchSorted(ResultCallback<ArrayList<ArchiveEntry>> callback, ArrayList<String> toList);

    /**
     * Answers asynchronously through the callback instead of returning, unlike the synchronous
     * hasIssueLocal and isIssueDownloaded lookups.
     */
    void checkListed(String name, String date, ValueCallback<Boolean> callback);

    /**
     * Answers whether the remote archive holds the issue with these publication and issue ids.
     */
    void checkArchived(String publicationId, String issueId, ResultCallback<Boolean> callback);

    void deleteAllRemote(ArrayList<ArchiveEntry> list, CompletionCallback callback);
}
