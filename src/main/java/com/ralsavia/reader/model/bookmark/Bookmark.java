/*
 * Immutable description of a bookmarked page. The folio, issue and page number identify it, while
 * the title, section, thumbnail, kicker and free flag only describe it for display. equals and
 * hashCode use just the three identifying fields, which BookmarkList and BookmarkManager rely on
 * to find duplicates and remove entries.
 */
package com.ralsavia.reader.model.bookmark;

import android.net.Uri;
import android.text.TextUtils;

/**
 * A bookmarked page. Two bookmarks are equal when they mark the same page of the same issue.
 */
public class Bookmark {

    private final String folio;
    private final String issue;
    private final int page;
    private final String title;
    private final String section;
    private final String thumbnailUri;
    private final String sectionTitle;
    private final String kicker;
    private final boolean free;

    public Bookmark(String folio, String issue, int page, String title, String section, String thumbnailUri,
            String sectionTitle, String kicker, boolean free) {
        this.folio = folio;
        this.issue = issue;
        this.page = page;
        this.title = title;
        this.section = section;
        this.thumbnailUri = thumbnailUri;
        this.sectionTitle = sectionTitle;
        this.kicker = kicker;
        this.free = free;
    }

    public String getFolio() {
        return folio;
    }

    public String getIssue() {
        return issue;
    }

    public int getPage() {
        return page;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The id of the page's section.
     */
    public String getSection() {
        return section;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public String getKicker() {
        return kicker;
    }

    public boolean isFree() {
        return free;
    }

    /**
     * The path /folio/issue/page, e.g. "/f/i/4" for page 4 of issue "i" of folio "f".
     */
    public String getUri() {
        // Uri.encode escapes each segment, so a folio "a/b" becomes "a%2Fb" and cannot add a path
        // level.
        return "/" + Uri.encode(folio) + "/" + Uri.encode(issue) + "/" + page;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Bookmark)) {
            return false;
        }
        Bookmark other = (Bookmark) o;
        // A bookmark of the same page with a different title or thumbnail is equal, so it counts
        // as already present.
        return page == other.page && TextUtils.equals(folio, other.folio) && TextUtils.equals(issue, other.issue);
    }

    @Override
    public int hashCode() {
        // A null folio or issue hashes as 0, matching TextUtils.equals, which treats two nulls as
        // equal.
        int result = folio != null ? folio.hashCode() : 0;
        result = 31 * result + (issue != null ? issue.hashCode() : 0);
        return 31 * result + page;
    }
}
