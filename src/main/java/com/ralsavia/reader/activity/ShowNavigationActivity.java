/*
 * Centered panel with a title bar and toolbar that keeps the screen on. Navigation starts enabled
 * in the constructor, and onCreate lets the SHOW_NAVIGATION intent extra override it.
 */
package com.ralsavia.reader.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Centered panel whose navigation can be hidden through the
 * "SHOW_NAVIGATION" intent extra.
 */
public class ShowNavigationActivity extends BaseWindowActivity {

    @Override
    protected WindowManager.LayoutParams configureWindow(WindowManager.LayoutParams params) {
        params.gravity = Gravity.CENTER;

        return params;
    }

    public ShowNavigationActivity() {
        showTitleBar = true;
        showNavigation = true;
        showToolbar = true;
        keepScreenOn = true;
        centered = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the base class setup sees the value; a missing extra keeps
        // navigation shown.
        showNavigation = getIntent().getBooleanExtra("SHOW_NAVIGATION", true);
        super.onCreate(savedInstanceState);
    }
}
