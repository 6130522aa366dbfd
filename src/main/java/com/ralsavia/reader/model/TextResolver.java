/*
 * Looks up a configuration text by key and falls back to a default, so a null config, a null value
 * or a zero-length value all yield defaultText.
 */
package com.ralsavia.reader.model;

import android.text.TextUtils;

/**
 * Resolves a text from the configuration by key. Static, so it also answers through a field that
 * was never assigned.
 */
public class TextResolver {

    /**
     * Returns defaultText when the key is missing or empty.
     */
    public static String resolve(AppConfig config, String key, String defaultText) {
        String value = config != null ? config.getValue(key) : null;
        return TextUtils.isEmpty(value) ? defaultText : value;
    }
}
