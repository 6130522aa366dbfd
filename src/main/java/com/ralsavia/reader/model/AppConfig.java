/*
 * Lazily builds one configuration from a JSON asset and answers typed lookups over it. getValue is
 * the single read path: getString, getInt, getCommandUrl and buildIssueUrl all go through it, so a
 * missing key or a JSON null always reaches them as null.
 */
package com.ralsavia.reader.model;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Key/value configuration of the app, read once from the JSON asset on first use.
 */
public class AppConfig {

    private static final String ASSET = "config.json";

    private static AppConfig instance;

    private final JSONObject values;

    private AppConfig(JSONObject values) {
        this.values = values;
    }

    /**
     * Synchronized so that two threads cannot both read the asset. When load throws, instance
     * stays null and the next call tries again.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig(load(ReaderApp.getInstance()));
        }
        return instance;
    }

    private static JSONObject load(Context context) {
        try {
            return new JSONObject(StringUtils.readString(context.getAssets().open(ASSET), "UTF-8"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the configuration asset " + ASSET, e);
        }
    }

    /**
     * The value under the key as text, or null when there is none.
     */
    public String getValue(String key) {
        // isNull covers both a missing key and an explicit JSON null.
        if (key == null || values.isNull(key)) {
            return null;
        }
        // optString turns a value that is not a string into text, so a number 42 comes back as
        // "42".
        return values.optString(key, null);
    }

    public String getString(String key, String defaultValue) {
        String value = getValue(key);
        return value != null ? value : defaultValue;
    }

    /**
     * A number, or a colour written "#RRGGBB" / "#AARRGGBB"; anything else gives the default.
     */
    public int getInt(String key, int defaultValue) {
        String value = getValue(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // "#FF0000" goes through Color.parseColor and " 12 " parses to 12.
            // NumberFormatException is an IllegalArgumentException, so "abc" and an unknown colour
            // both give the default.
            return value.startsWith("#") ? Color.parseColor(value) : Integer.parseInt(value.trim());
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * URL template of a remote-archive command; the command is its key, e.g. "remote-archive-url-get".
     */
    public String getCommandUrl(String command) {
        return getValue(command);
    }

    /**
     * The URL of an issue's file from the "issue-url" template ({issueName}, {locale}); null when no
     * template is configured.
     */
    public String buildIssueUrl(String issueName, String locale, boolean encode) {
        String template = getValue("issue-url");
        if (template == null) {
            return null;
        }
        // Null parts become empty text so that the placeholders are always replaced.
        String name = issueName != null ? issueName : "";
        String lang = locale != null ? locale : "";
        if (encode) {
            name = Uri.encode(name);
            lang = Uri.encode(lang);
        }
        // replace swaps every occurrence. For example, the template "{issueName}/{locale}" with
        // "My Issue" and "it", encoded, gives "My%20Issue/it".
        return template.replace("{issueName}", name).replace("{locale}", lang);
    }
}
