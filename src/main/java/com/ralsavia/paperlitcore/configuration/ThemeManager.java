/*
 * applyBackgroundColor turns a string resource into a key, looks that key up in the "ui" block on
 * every call, and sets the parsed colour. Nothing is cached between calls or kept per view.
 */
package com.ralsavia.paperlitcore.configuration;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.ralsavia.reader.util.logging.AppLogger;

import org.json.JSONObject;

/**
 * Colours views from the configuration's "ui" block. A colour key is named by a string resource;
 * a view whose key has no valid colour keeps its own.
 */
public class ThemeManager {

    private final Context context;
    private final AppConfiguration configuration;

    public ThemeManager(Context context, AppConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    public void applyBackgroundColor(int keyResId, View view) {
        // A null view is skipped before the resource lookup, so no key is resolved for it.
        if (view == null) {
            return;
        }
        Integer color = findColor(context.getString(keyResId));
        if (color != null) {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Nothing is kept per view, so there is nothing to release.
     */
    public void unregisterView(View view) {
    }

    private Integer findColor(String key) {
        JSONObject ui = configuration.getJsonConfiguration().optJSONObject("ui");
        // A missing ui block and a missing key both yield null, so neither case is logged.
        String value = ui != null ? ui.optString(key, null) : null;
        if (value == null) {
            return null;
        }
        try {
            // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB". A value like
            // "#12345" throws and is logged as invalid.
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            AppLogger.warn("ThemeManager - invalid colour for " + key + ": " + value);
            return null;
        }
    }
}
