package com.ralsavia.reader.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Base of the parsed API responses. A response starts empty and is filled in place from the JSON
 * object the server sends; subclasses read their fields in parse and call super.parse first.
 */
public class ApiResponse {

    private JSONObject json = new JSONObject();

    public void parse(JSONObject json) throws JSONException {
        this.json = json;
    }

    /**
     * Image URLs of this response that are worth fetching ahead of time. None by default.
     */
    public List<String> getImageUrls() {
        return Collections.emptyList();
    }

    protected JSONObject getJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
