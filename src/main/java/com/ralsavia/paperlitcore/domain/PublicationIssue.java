/*
 * Read-only view over one issue's JSON from a publication list; every getter reads the object on
 * each call, and the cover width fixed at construction sizes the cover URL. getPages turns the
 * embedded pages into IssuePage objects, numbering each by the running total of the page counts
 * before it.
 */
package com.ralsavia.paperlitcore.domain;

import android.text.TextUtils;

import com.ralsavia.reader.model.issue.IssuePage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An issue of a publication list. Format is "pdf", "folio", "hpub" or "none"; "none" (or a page
 * chunk of -1) means the pages come embedded in "pages" instead of being fetched by chunk. The
 * date is "yyyy-MM-dd HH:mm:ss"; "{width}" in the cover URL becomes the display width.
 */
public class PublicationIssue {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final JSONObject json;
    /**
     * Pixel width put into the cover URL; PublicationList passes 0 when it had no display metrics.
     */
    private final int coverWidth;

    public PublicationIssue(JSONObject json, int coverWidth) {
        this.json = json;
        this.coverWidth = coverWidth;
    }

    public boolean isValid() {
        // Reads "format" raw, so a missing format fails here even though getFormat would report
        // "none".
        return !TextUtils.isEmpty(getIssueId()) && !TextUtils.isEmpty(json.optString("format"));
    }

    public String getIssueId() {
        return json.optString("issueId", null);
    }

    /**
     * Package-private; PublicationList.getIssue matches issue names against it.
     */
    String getName() {
        return json.optString("name", null);
    }

    public String getPublicationName() {
        return json.optString("publicationName", null);
    }

    public String getFormat() {
        // A missing format reads as "none", the embedded-pages case.
        return json.optString("format", "none");
    }

    public String getFileName() {
        return json.optString("fileName", null);
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    public String getUrl() {
        return json.optString("url", null);
    }

    public String getKind() {
        return json.optString("kind", null);
    }

    public int getVersion() {
        return json.optInt("version", 0);
    }

    public int getPageChunk() {
        // -1 when absent, which the class comment treats like the "none" format.
        return json.optInt("pageChunk", -1);
    }

    public String getCoverUrl() {
        String coverUrl = json.optString("coverUrl", null);
        // Every "{width}" is replaced; e.g. "covers/{width}.jpg" with width 720 gives
        // "covers/720.jpg".
        return coverUrl != null ? coverUrl.replace("{width}", String.valueOf(coverWidth)) : null;
    }

    /**
     * The issue date, or null when it is missing or malformed.
     */
    public Date getDate() {
        String date = json.optString("date", null);
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            // A fresh formatter per call means no formatter is shared between threads; Locale.US
            // keeps parsing independent of the device locale.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The 1-based pages of a partial download, or null when the whole issue is wanted.
     */
    public List<Integer> getPageIndexes() {
        JSONArray indexes = json.optJSONArray("pageIndexes");
        if (indexes == null) {
            return null;
        }
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < indexes.length(); i++) {
            // optInt gives 0 for an entry that is not a number.
            result.add(indexes.optInt(i));
        }
        return result;
    }

    /**
     * The embedded pages, each {"url", "title", "pageCount"}, numbered from 0 in order.
     */
    public List<IssuePage> getPages() {
        List<IssuePage> pages = new ArrayList<>();
        JSONArray list = json.optJSONArray("pages");
        if (list != null) {
            // Running start page: each page starts where the previous one ended. Example: page
            // counts 2, 3 and 1 start at 0, 2 and 5.
            int firstPage = 0;
            for (int i = 0; i < list.length(); i++) {
                JSONObject page = list.optJSONObject(i);
                // Non-object entries are skipped and do not advance the running start page.
                if (page != null) {
                    int pageCount = page.optInt("pageCount", 1);
                    pages.add(new IssuePage(page.optString("url", null), firstPage, page.optString("title", null), pageCount));
                    firstPage += pageCount;
                }
            }
        }
        return pages;
    }
}
