package com.ralsavia.paperlitcore.domain;

import com.ralsavia.reader.util.ApiResponse;

import org.json.JSONArray;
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
        items.clear();
        JSONArray list = json.optJSONArray("items");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    items.add(new GalleryItem(item));
                }
            }
        }
    }

    public List<GalleryItem> getItems() {
        return items;
    }

    @Override
    public List<String> getImageUrls() {
        List<String> urls = new ArrayList<>();
        for (GalleryItem item : items) {
            if (item.getUrl() != null) {
                urls.add(item.getUrl());
            }
        }
        return urls;
    }
}
