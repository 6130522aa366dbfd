/*
 * Reads a catalog entry's "imageUrl" once, null when the key is missing.
 */
package com.ralsavia.paperlitcore.domain;

import org.json.JSONObject;

public class CatalogEntry {

    private final String imageUrl;

    public CatalogEntry(JSONObject json) {
        this.imageUrl = json.optString("imageUrl", null);
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
