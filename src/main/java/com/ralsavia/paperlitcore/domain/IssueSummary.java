/*
 * Read-only view over one summary entry's JSON; every getter reads the object on each call, and
 * missing keys fall back to null, "" or a given default.
 */
package com.ralsavia.paperlitcore.domain;

import org.json.JSONObject;

/**
 * One entry of an issue's summary: a page range ("url", "title", "pageCount") or, for folio
 * issues, an asset ("type" html/stack, "assetUrl", "assetName", "assetSizeInBytes"). Its text
 * form is its JSON.
 */
public class IssueSummary {

    private final JSONObject json;

    public IssueSummary(JSONObject json) {
        this.json = json;
    }

    public String getString(String key) {
        // Null when the key is missing, unlike getType, which gives "".
        return json.optString(key, null);
    }

    public int getInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public String getType() {
        // Empty text rather than null when missing, so callers can compare with equals directly.
        return json.optString("type", "");
    }

    public String getUrl() {
        return getString("url");
    }

    public String getTitle() {
        return getString("title");
    }

    public int getPageCount() {
        // An entry without "pageCount" counts as one page.
        return getInt("pageCount", 1);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
