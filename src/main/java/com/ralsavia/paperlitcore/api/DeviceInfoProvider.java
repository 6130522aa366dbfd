/*
 * Returns the application state's full JSON as text. It returns an empty string when there is no
 * state object or when the object yields null.
 */
package com.ralsavia.paperlitcore.api;

import com.ralsavia.reader.ApplicationState;

import org.json.JSONObject;

/**
 * Builds the device details attached to support messages: the full application state as JSON text.
 */
public class DeviceInfoProvider {

    private final ApplicationState applicationState;

    public DeviceInfoProvider(ApplicationState applicationState) {
        this.applicationState = applicationState;
    }

    public String getDetails() {
        if (applicationState == null) {
            return "";
        }
        JSONObject state = applicationState.getFullState();
        return state != null ? state.toString() : "";
    }
}
