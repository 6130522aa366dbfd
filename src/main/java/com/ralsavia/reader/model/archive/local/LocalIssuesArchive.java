/*
 * A background task that removes a downloaded issue's files from the device and then reports the
 * reloaded issue to a listener. doInBackground sets the replace flag on the repository's issue,
 * loads it, and in that load callback deletes its files by type before reloading it for the
 * listener. Some files are deleted at once and others are handed by path to FileCleaner. The
 * issues field is filled during the constructor through ActivityTheme.inject, before execute can
 * run.
 */
package com.ralsavia.reader.model.archive.local;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.model.archive.IssueDatabase;
import com.ralsavia.reader.model.folio.PPIssueFolio;
import com.ralsavia.reader.model.issue.IssueRepository;
import com.ralsavia.reader.model.issue.PPIssue;
import com.ralsavia.reader.util.ActivityTheme;
import com.ralsavia.reader.util.FileCleaner;
import com.ralsavia.reader.util.IssueListener;
import com.ralsavia.reader.util.loader.ContentLoadCallback;
import com.ralsavia.reader.util.loader.ImageLoader;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

public class LocalIssuesArchive extends AsyncTask<Void, Void, Void> {

    /**
     * Written by IssuesArchiveInjector; it must be set before doInBackground runs.
     */
    @Inject
    IssueRepository issues;

    private final String issueName, issueDate;
    private final boolean replace;

    private final IssueDatabase archive;
    private final IssueListener callback;

    public LocalIssuesArchive(IssueDatabase archive, String issueName, String issueDate,
            boolean replace, IssueListener callback) {
        this.archive = archive;
        this.issueName = issueName;
        this.issueDate = issueDate;
        this.replace = replace;
        this.callback = callback;

        ActivityTheme.inject(this);
    }


    @Override
    protected Void doInBackground(Void... params) {
        // findIssue must return an issue here, since setReplace is called on the result directly.
        issues.findIssue(issueName, issueDate).setReplace(replace);

        // Load the issue, then delete its files
        issues.loadIssue(new ContentLoadCallback() {
            @Override
            public void onLoaded(PPIssue issue) {
                deleteIssueFiles(issue);
                notifyCallback();
            }
        }, false);

        return null;
    }

    /**
     * When archive or its context is null, nothing is removed, yet onLoaded still goes on to
     * notifyCallback.
     */
    private void deleteIssueFiles(PPIssue issue) {
        if (archive == null)
            return;

        Context context = archive.getContext();
        if (context == null)
            return;

        FileCleaner cleaner = new FileCleaner(context);
        ImageLoader imgLoader = ImageLoader.getInstance();

        // HTML and folio issues have their own layouts, and every other issue, PDF included, is
        // handled as parts. The issue directory is marked for every type.
        if (issue.isHtml()) {
            deleteHtmlFiles(issue, imgLoader, cleaner);
        } else if (issue.isFolio()) {
            deleteFolioFiles((PPIssueFolio) issue, cleaner);
        } else {
            deletePdfParts(issue, imgLoader);
        }
        cleaner.add(imgLoader.getIssueDir(issue));
    }

    private void notifyCallback() {
        // Reload the issue and hand it to the callback, if one is set
        this.issues.loadIssue(new ContentLoadCallback() {
            @Override
            public void onLoaded(PPIssue issue) {
                if (LocalIssuesArchive.this.callback != null) {
                    LocalIssuesArchive.this.callback.onIssue(issue);
                }
            }
        }, true);
    }

    /**
     * For a folio, only its bundle path is handed to the cleaner.
     */
    private void deleteFolioFiles(PPIssueFolio issue, FileCleaner cleaner) {
        cleaner.add(issue.getBundlePath());
    }

    /**
     * The issue file is marked for the cleaner, while the temp file is deleted at once. An
     * IOException skips the steps after it, but deleteIssueFiles still marks the issue directory.
     */
    private void deleteHtmlFiles(PPIssue issue, ImageLoader imgLoader, FileCleaner cleaner) {
        String fileName = issue.getFileName();
        try {

            File issueFile = imgLoader.findFile(fileName, Integer.MAX_VALUE, false, false);
            File tempFile = imgLoader.getTempFile(fileName);
            if (issueFile != null && issueFile.exists()) {
                // mark for deletion
                cleaner.add(issueFile.getAbsolutePath());
            }
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete(); // delete the temporary file
            }

            cleaner.add(imgLoader.getIssueDir(issue));

        } catch (IOException e) {
            Log.d("Ralsavia", "PPLocalIssuesArchive.deleteIssue - IOException, html file error: " + e.getMessage());
        }
    }

    /**
     * Part files are deleted at once; with an empty part list, only the first part is looked up.
     * The downloaded issue file at the AppConfig URL is deleted too. Both exception types are
     * caught, so the directory below is still marked.
     */
    private void deletePdfParts(PPIssue issue, ImageLoader imgLoader) {

        try {

            File pdfPart;
            if (issue.getParts().size() == 0) {
                // no part list, only the first part
                pdfPart = imgLoader.findPartFile(issue.getFirstPart().getPath()); //getting real path
                if (pdfPart != null && pdfPart.exists()) {
                    pdfPart.delete();
                }
            } else {
                // multiple parts are available
                for (int iPart = 0; iPart < issue.getParts().size(); iPart++) {
                    pdfPart = imgLoader.findPartFile(issue.getPart(iPart).getPath()); // get the exact file
                    if (pdfPart != null && pdfPart.exists()) {
                        pdfPart.delete();
                    }
                }
            }

            String url = AppConfig.getInstance().buildIssueUrl(issue.getName(), issue.getLocale(), false);

            if (!TextUtils.isEmpty(url)) {
                //deletes the downloaded issue file as well
                File issueFile = imgLoader.getFile(url, false);
                issueFile.delete();
            }

        } catch (NullPointerException e) {
            Log.e("Ralsavia", "Exception while deleting issue pdf parts.", e);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //mark directory for deletion
        String dir = imgLoader.getIssueDir(issue);
        // Uses a separate FileCleaner built from the archive's context; deleteIssueFiles also adds
        // this directory to its own cleaner.
        new FileCleaner(archive.getContext()).add(dir);
    }
}
