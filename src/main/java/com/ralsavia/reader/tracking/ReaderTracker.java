package com.ralsavia.reader.tracking;

import android.app.Activity;

import com.ralsavia.reader.ReaderApp;

/**
 * Reader-level tracking: opening issues and connection retries.
 */
public class ReaderTracker {

    public void openIssue(Activity activity, String folioId, String issueId, String publicationId,
            String publicationName, String section, String source, String detail, int page, boolean isFree) {
        throw new UnsupportedOperationException();
    }

    public void trackRetry() {
        ReaderApp.getInstance().getTracker().trackEvent("retry", "{}");
    }
}
