/*
 * Turns a gallery reply into GalleryItem objects and reports their image URLs for loading.
 */
package com.ralsavia.paperlitcore.domain;

import com.ralsavia.reader.util.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A gallery: {"items": [{"url": ..., "title": ...}]}.
 */
public class GalleryResponse extends ApiResponse {

    private final List<GalleryItem> items = new ArrayList<>();

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        // Cleared first so parsing a second reply replaces the items instead of adding to them.
        items.clear();
        for (JSONObject item : readItems(json)) {
            items.add(new GalleryItem(item));
        }
    }

    public List<GalleryItem> getItems() {
        return items;
    }

    @Override
    public List<String> getImageUrls() {
        // Items without a URL are left out, so this list can be shorter than getItems().
        List<String> urls = new ArrayList<>();
        for (GalleryItem item : items) {
            if (item.getUrl() != null) {
                urls.add(item.getUrl());
            }
        }
        return urls;
    }
}
