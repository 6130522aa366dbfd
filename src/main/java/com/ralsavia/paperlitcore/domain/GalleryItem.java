/*
 * One gallery item's "url" and "title", read once at construction; each is null when its key is
 * missing.
 */
package com.ralsavia.paperlitcore.domain;

import org.json.JSONObject;

public class GalleryItem {

    private final String url;
    private final String title;

    public GalleryItem(JSONObject json) {
        this.url = json.optString("url", null);
        this.title = json.optString("title", null);
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
