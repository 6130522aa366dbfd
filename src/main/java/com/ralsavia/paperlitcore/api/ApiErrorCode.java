/*
 * Maps the server's error names to codes, and turns a reply into either a filled ApiResponse or an
 * ApiException. ApiRequest calls findError on failed HTTP replies and parse on the reply text it
 * read.
 */
package com.ralsavia.paperlitcore.api;

import com.ralsavia.reader.util.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error codes of the API. The server reports an error as
 * {"error": {"code": "SESSION_EXPIRED", "message": "..."}}, the code being one of these names.
 */
public enum ApiErrorCode {
    SESSION_EXPIRED,
    INVALID_RALSAVIA_ID,
    INVALID_RESPONSE,
    /**
     * Used when the code name is absent, empty or not recognised.
     */
    UNKNOWN;

    /**
     * Fills the given response in place from the server's reply and returns it. An error reply, or
     * one that is not a JSON object, throws instead.
     */
    public static ApiResponse parse(ApiResponse response, String reply) throws ApiException {
        if (reply == null) {
            throw new ApiException(INVALID_RESPONSE, "Empty reply");
        }
        // The error check comes first, so a reply carrying an "error" object never reaches
        // response.parse.
        ApiException error = findError(reply);
        if (error != null) {
            throw error;
        }
        try {
            response.parse(new JSONObject(reply));
        } catch (JSONException e) {
            throw new ApiException(INVALID_RESPONSE, "Invalid reply: " + e.getMessage());
        }
        return response;
    }

    /**
     * Returns the error the reply reports, or null when it reports none.
     */
    static ApiException findError(String reply) {
        if (reply == null) {
            return null;
        }
        try {
            // A reply that is not a JSON object yields null here. parse then rejects it as
            // INVALID_RESPONSE.
            JSONObject error = new JSONObject(reply).optJSONObject("error");
            if (error == null) {
                return null;
            }
            // For {"error":{"code":"LIMIT"}}, the code becomes UNKNOWN and the message becomes
            // "API error".
            return new ApiException(fromName(error.optString("code")), error.optString("message", "API error"));
        } catch (JSONException e) {
            return null;
        }
    }

    private static ApiErrorCode fromName(String name) {
        for (ApiErrorCode code : values()) {
            if (code.name().equals(name)) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
