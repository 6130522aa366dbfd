/*
 * Parses a publication's issue list into PublicationIssue objects sized for the display, and finds
 * issues by name or id; the sized cover URLs feed getImageUrls.
 */
package com.ralsavia.paperlitcore.domain;

import android.util.DisplayMetrics;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.util.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Issues of a publication: {"items": [issue, ...], "totalItems": n}. Cover URLs are sized to the
 * display width.
 */
public class PublicationList extends ApiResponse {

    private final int coverWidth;
    private final List<PublicationIssue> issues = new ArrayList<>();
    private boolean valid;

    public PublicationList(DisplayMetrics metrics, ReaderApp.AppSettings settings) {
        // Without metrics the width is 0, so "{width}" becomes "0" in every cover URL.
        this.coverWidth = metrics != null ? metrics.widthPixels : 0;
    }

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        // Cleared so a reparse replaces the issues instead of adding to them.
        issues.clear();
        // Valid only when "items" is an array, even an empty one; a reply without it leaves
        // isValid false.
        valid = json.optJSONArray("items") != null;
        for (JSONObject issue : readItems(json)) {
            issues.add(new PublicationIssue(issue, coverWidth));
        }
    }

    public boolean isValid() {
        return valid;
    }

    public List<PublicationIssue> getIssues() {
        return issues;
    }

    /**
     * The issue with this name (or issue id), or null.
     */
    public PublicationIssue getIssue(String issueName) {
        for (PublicationIssue issue : issues) {
            // A null name never matches; for each issue the name is tried before the issue id, and
            // the first issue matching either wins.
            if (issueName != null && (issueName.equals(issue.getName()) || issueName.equals(issue.getIssueId()))) {
                return issue;
            }
        }
        return null;
    }

    @Override
    public List<String> getImageUrls() {
        List<String> urls = new ArrayList<>();
        for (PublicationIssue issue : issues) {
            String coverUrl = issue.getCoverUrl();
            // Issues without a cover URL are left out, so this list can be shorter than
            // getIssues().
            if (coverUrl != null) {
                urls.add(coverUrl);
            }
        }
        return urls;
    }
}
