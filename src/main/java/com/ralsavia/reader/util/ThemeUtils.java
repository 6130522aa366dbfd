package com.ralsavia.reader.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Theme colour lookup.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }
}
