/*
 * Turns one page of summary entries into IssueSummary objects and exposes the page's top-level
 * counts.
 */
package com.ralsavia.paperlitcore.domain;

import com.ralsavia.reader.util.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an issue's summary entries: {"items": [...], "totalItems": n, "itemsCount": n}.
 */
public class IssueSummaryPage extends ApiResponse {

    private final List<IssueSummary> items = new ArrayList<>();

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        // Cleared so a reparse replaces the previous page rather than appending to it.
        items.clear();
        for (JSONObject item : readItems(json)) {
            items.add(new IssueSummary(item));
        }
    }

    public List<IssueSummary> getItems() {
        return items;
    }

    public int getInt(String key, int defaultValue) {
        // Reads top-level numbers such as "totalItems" or "itemsCount" from the object getJson()
        // returns, giving defaultValue when absent.
        return getJson().optInt(key, defaultValue);
    }
}
