/*
 * Keeps no fields of its own: the token and expiry live in private SharedPreferences, so every
 * SessionStore on the same app sees the same values across instances and restarts. parse turns a
 * reply's relative lifetime into an absolute expiry time.
 */
package com.ralsavia.paperlitcore.domain;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsavia.reader.util.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session's auth token and its expiry (ms since the epoch), kept across restarts. An auth
 * reply, {"authToken": ..., "expiresIn": seconds}, is parsed straight into it.
 */
public class SessionStore extends ApiResponse {

    private static final String PREFS = "session";
    private static final String KEY_TOKEN = "authToken";
    private static final String KEY_EXPIRATION = "expirationTime";
    private static final long DEFAULT_EXPIRES_IN = 3600;

    private final SharedPreferences preferences;

    public SessionStore(Context context) {
        this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        // getString throws JSONException when "authToken" is missing, so nothing is stored and the
        // previous session stays as it was.
        String token = json.getString("authToken");
        long expiresIn = json.optLong("expiresIn", DEFAULT_EXPIRES_IN);
        setAuthToken(token);
        // Seconds become an absolute time in ms; e.g. a missing expiresIn gives 3600 s, so the
        // expiry is now plus 3,600,000 ms.
        setExpirationTime(System.currentTimeMillis() + expiresIn * 1000L);
    }

    public String getAuthToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public void setAuthToken(String authToken) {
        preferences.edit().putString(KEY_TOKEN, authToken).apply();
    }

    public long getExpirationTime() {
        // 0 when no expiry was ever stored.
        return preferences.getLong(KEY_EXPIRATION, 0L);
    }

    public void setExpirationTime(long expirationTime) {
        preferences.edit().putLong(KEY_EXPIRATION, expirationTime).apply();
    }
}
