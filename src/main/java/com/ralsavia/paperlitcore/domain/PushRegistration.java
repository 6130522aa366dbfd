/*
 * Reads from a push registration reply whether the device was registered.
 */
package com.ralsavia.paperlitcore.domain;

import com.ralsavia.reader.util.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a push registration: {"registered": true|false}.
 */
public class PushRegistration extends ApiResponse {

    private boolean registered;

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        // A missing value counts as not registered.
        registered = json.optBoolean("registered", false);
    }

    public boolean isRegistered() {
        return registered;
    }
}
