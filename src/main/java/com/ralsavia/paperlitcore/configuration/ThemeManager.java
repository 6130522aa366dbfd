package com.ralsavia.paperlitcore.configuration;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.ralsavia.reader.util.logging.AppLogger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Colours views from the configuration's "ui" block. A colour key is named by a string resource;
 * a view whose key has no valid colour keeps its own. Themed views stay registered, with their
 * key, until unregistered.
 */
public class ThemeManager {

    private final Context context;
    private final AppConfiguration configuration;
    private final Map<View, String> themedViews = new HashMap<>();

    public ThemeManager(Context context, AppConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    public void applyBackgroundColor(int keyResId, View view) {
        if (view == null) {
            return;
        }
        String key = context.getString(keyResId);
        themedViews.put(view, key);
        Integer color = findColor(key);
        if (color != null) {
            view.setBackgroundColor(color);
        }
    }

    public void unregisterView(View view) {
        themedViews.remove(view);
    }

    private Integer findColor(String key) {
        JSONObject ui = configuration.getJsonConfiguration().optJSONObject("ui");
        String value = ui != null ? ui.optString(key, null) : null;
        if (value == null) {
            return null;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            AppLogger.warn("ThemeManager - invalid colour for " + key + ": " + value);
            return null;
        }
    }
}
