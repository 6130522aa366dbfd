/*
 * Opens the PDF reader for an issue by putting its ids into an intent, and reports connection
 * retries through the app's Tracker.
 */
package com.ralsavia.reader.tracking;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.pdf.PPPdfReaderActivity;

/**
 * Reader-level tracking: opening issues and connection retries.
 */
public class ReaderTracker {

    /**
     * Starts the reader on the 1-based page; without a publication id (bookmarks) the folio names
     * the publication.
     */
    public void openIssue(Activity activity, String folioId, String issueId, String publicationId,
            String publicationName, String section, String source, String detail, int page, boolean isFree) {
        Intent intent = new Intent(activity, PPPdfReaderActivity.class);
        intent.putExtra(PPPdfReaderActivity.READER_INTENT_ISSUE_ID, issueId);
        // A null or empty publication id falls back to the folio id. For example, publicationId ""
        // with folioId "f1" sends "f1".
        intent.putExtra(PPPdfReaderActivity.READER_INTENT_PUBLICATION_ID,
                TextUtils.isEmpty(publicationId) ? folioId : publicationId);
        // The page number is sent as a string. For example, page 3 becomes "3".
        intent.putExtra(PPPdfReaderActivity.READER_INTENT_PAGE_ID, String.valueOf(page));
        intent.putExtra(PPPdfReaderActivity.READER_INTENT_IS_FREE, isFree);
        activity.startActivity(intent);
    }

    public void trackRetry() {
        // A retry is sent as an event whose value is an empty JSON object.
        ReaderApp.getInstance().getTracker().trackEvent("retry", "{}");
    }
}
