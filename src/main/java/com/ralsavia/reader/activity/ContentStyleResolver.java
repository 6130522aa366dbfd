/*
 * Reads a page's style number from its "ppstyle" query parameter, and falls back to the default
 * style when the Uri, the parameter or its number is missing or unusable.
 */
package com.ralsavia.reader.activity;

import android.net.Uri;

/**
 * Tells the content style of a page from its Uri: the number in its "ppstyle" query parameter, or
 * the default style when there is none.
 */
public class ContentStyleResolver {

    private final int defaultStyle;

    public ContentStyleResolver(int defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

    public int resolve(Uri uri) {
        // Opaque Uris such as "mailto:" cannot give query parameters, so they get the default
        // style.
        if (uri == null || !uri.isHierarchical()) {
            return defaultStyle;
        }
        String style = uri.getQueryParameter("ppstyle");
        if (style == null) {
            return defaultStyle;
        }
        try {
            // "?ppstyle= 2 " gives 2 once trimmed; "?ppstyle=big" fails to parse and gives the
            // default.
            return Integer.parseInt(style.trim());
        } catch (NumberFormatException e) {
            return defaultStyle;
        }
    }
}
