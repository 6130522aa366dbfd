package com.ralsavia.reader.util;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.ralsavia.reader.model.AppConfig;

/**
 * Colours views with the colour configured under a key, or with a default colour resource when
 * the key is not configured.
 */
public class TextStyler {

    public void applyTextColor(Resources resources, String key, int defaultColorResId, TextView view) {
        view.setTextColor(resolveColor(resources, key, defaultColorResId));
    }

    public void applyBackgroundColor(Resources resources, String key, int defaultColorResId, View view) {
        view.setBackgroundColor(resolveColor(resources, key, defaultColorResId));
    }

    private int resolveColor(Resources resources, String key, int defaultColorResId) {
        int defaultColor = resources.getColor(defaultColorResId);
        AppConfig config = AppConfig.getInstance();
        String configured = config != null ? config.getValue(key) : null;
        return StringUtils.parseColor(configured, defaultColor);
    }
}
