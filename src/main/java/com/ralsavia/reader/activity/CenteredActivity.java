/*
 * Sets the base window activity's flags to show a title bar and toolbar without navigation and to
 * keep the screen on, and centers the window through its gravity.
 */
package com.ralsavia.reader.activity;

import android.view.Gravity;
import android.view.WindowManager;

/**
 * Centered panel without navigation.
 */
public class CenteredActivity extends BaseWindowActivity {

    @Override
    protected WindowManager.LayoutParams configureWindow(WindowManager.LayoutParams params) {
        params.gravity = Gravity.CENTER;

        return params;
    }

    public CenteredActivity() {
        showTitleBar = true;
        showNavigation = false;
        showToolbar = true;
        keepScreenOn = true;
        centered = true;
    }
}
