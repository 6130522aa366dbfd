/*
 * Wraps a catalog reply's "content" object in a CatalogContent.
 */
package com.ralsavia.paperlitcore.domain;

import com.ralsavia.reader.util.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A catalog search or fetch: {"content": {"entries": [...]}}.
 */
public class Catalog extends ApiResponse {

    /**
     * Starts as an empty content so getContent never returns null, before or after parse; a reply
     * without "content" also gives an empty one.
     */
    private CatalogContent content = new CatalogContent(null);

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        content = new CatalogContent(json.optJSONObject("content"));
    }

    public CatalogContent getContent() {
        return content;
    }
}
