package com.ralsavia.reader.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A state kept as a JSON object.
 */
public class JsonState extends JSONObject {

    /**
     * The raw values by key.
     */
    public Map<String, Object> getValues() throws JSONException {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        Iterator<String> keys = keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, get(key));
        }
        return values;
    }
}
