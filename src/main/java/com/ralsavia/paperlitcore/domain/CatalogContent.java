/*
 * Turns a catalog's "entries" array into CatalogEntry objects, keeping their order.
 */
package com.ralsavia.paperlitcore.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a catalog: {"entries": [...]}.
 */
public class CatalogContent {

    private final List<CatalogEntry> entries = new ArrayList<>();

    public CatalogContent(JSONObject json) {
        // A null object or a missing "entries" array gives an empty list rather than an error.
        JSONArray list = json != null ? json.optJSONArray("entries") : null;
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (entry != null) {
                    entries.add(new CatalogEntry(entry));
                }
            }
        }
    }

    public List<CatalogEntry> getEntries() {
        // The live list is returned, so callers share it.
        return entries;
    }
}
