package com.ralsavia.reader.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Tracking parameters sent by the web content as a JSON object. Text that is not a JSON object
 * is kept as it is.
 */
public class TrackingParams {

    private final String raw;
    private final JSONObject params;

    public TrackingParams(String json) {
        this.raw = json;
        JSONObject parsed = null;
        if (json != null) {
            try {
                parsed = new JSONObject(json);
            } catch (JSONException e) {
                parsed = null;
            }
        }
        this.params = parsed;
    }

    /**
     * The parameters as a JSON object whose values are all strings.
     */
    public String values() {
        if (params == null) {
            return raw;
        }
        JSONObject values = new JSONObject();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                values.put(key, params.isNull(key) ? "" : String.valueOf(params.get(key)));
            } catch (JSONException e) {
                // keys come from the object itself, so get and put cannot fail
            }
        }
        return values.toString();
    }
}
