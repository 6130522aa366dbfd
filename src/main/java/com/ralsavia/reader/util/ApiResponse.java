package com.ralsavia.reader.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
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

    /**
     * The objects of the JSON's "items" array, entries that are not objects left out; empty when
     * it has none.
     */
    protected static List<JSONObject> readItems(JSONObject json) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray list = json.optJSONArray("items");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    protected JSONObject getJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
