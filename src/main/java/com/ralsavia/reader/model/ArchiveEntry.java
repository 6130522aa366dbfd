/*
 * Describes one archived issue as a plain data holder, filled either by Gson through the private
 * constructor or by the public one, and read through getters. Only the scale, the page indexes and
 * the page list can change after construction. equals and hashCode use the internal name and the
 * date alone, so entries that differ in URL or version still match in sets and maps. The page list
 * is kept as raw JSON text and parsed into summaries on every call to getSummaries.
 */
package com.ralsavia.reader.model;

import android.text.TextUtils;

import com.ralsavia.paperlitcore.domain.IssueSummary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An archived issue, as the remote archive lists it and as the local issue database stores it.
 * Serialised with Gson, so the field names are the JSON names. An entry is identified by its
 * internal name and date.
 */
public class ArchiveEntry {

    private String name;
    private String date;
    private String publicationId;
    private String publicationName;
    private float scale = -1;
    private String issueId;
    private String issueName;
    private String title;
    private String url;
    private String coverUrl;
    private String fileName;
    private int version = -1;
    private String format;
    private int issueNumber = -1;
    private String kind;
    private float aspectRatio;
    /**
     * It has no default, so it stays null until setPageIndexes or Gson fills it.
     */
    private List<Integer> pageIndexes;
    /**
     * Raw JSON text that getSummaries parses anew each time rather than caching the result.
     */
    private String pageList;

    // for Gson, so that the field defaults above apply to missing values
    private ArchiveEntry() {
    }

    /**
     * A scale, version or issue number of -1 means none.
     */
    public ArchiveEntry(String name, String date, String publicationId, String publicationName,
            float scale, String issueId, String issueName, String title, String url, String coverUrl,
            String fileName, int version, String format, int issueNumber, String kind) {
        this.name = name;
        this.date = date;
        this.publicationId = publicationId;
        this.publicationName = publicationName;
        this.scale = scale;
        this.issueId = issueId;
        this.issueName = issueName;
        this.title = title;
        this.url = url;
        this.coverUrl = coverUrl;
        this.fileName = fileName;
        this.version = version;
        this.format = format;
        this.issueNumber = issueNumber;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    /**
     * The id of the entry's publication.
     */
    public String getId() {
        return publicationId;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public String getPublicationName() {
        return publicationName;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public String getIssueId() {
        return issueId;
    }

    public String getIssueName() {
        return issueName;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Never null, so that callers can switch on it.
     */
    public String getFormat() {
        return format != null ? format : "";
    }

    public int getIssueNumber() {
        return issueNumber;
    }

    public String getKind() {
        return kind;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public List<Integer> getPageIndexes() {
        return pageIndexes;
    }

    public void setPageIndexes(List<Integer> pageIndexes) {
        this.pageIndexes = pageIndexes;
    }

    /**
     * JSON array of the page summaries, each a JSON object in a string.
     */
    public void setPageList(String pageList) {
        this.pageList = pageList;
    }

    /**
     * The page summaries of the page list; empty when there is none.
     */
    public List<IssueSummary> getSummaries() throws JSONException {
        // Each call returns a new list. A null page list gives an empty list, while malformed JSON
        // throws JSONException to the caller.
        List<IssueSummary> summaries = new ArrayList<>();
        if (pageList != null) {
            JSONArray array = new JSONArray(pageList);
            for (int i = 0; i < array.length(); i++) {
                // Each array element is itself a string of JSON, hence getString followed by a
                // second parse rather than getJSONObject.
                summaries.add(new IssueSummary(new JSONObject(array.getString(i))));
            }
        }
        return summaries;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ArchiveEntry)) {
            return false;
        }
        ArchiveEntry other = (ArchiveEntry) o;
        // TextUtils.equals treats two nulls as equal, so two entries with neither name nor date
        // match.
        return TextUtils.equals(name, other.name) && TextUtils.equals(date, other.date);
    }

    @Override
    public int hashCode() {
        // Consistent with equals. For example, name "a" (hash 97) with a null date gives 31 × 97 +
        // 0 = 3007.
        return 31 * (name != null ? name.hashCode() : 0) + (date != null ? date.hashCode() : 0);
    }
}
