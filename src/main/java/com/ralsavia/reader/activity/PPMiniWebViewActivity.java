/*
 * Shows a centered web view panel with no title bar, navigation or toolbar, and does not keep the
 * screen on. The constructor sets the base window activity's flags, configureWindow centers the
 * window, and onCreate tints the content background.
 */
package com.ralsavia.reader.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.ralsavia.reader.model.AppConfig;

/**
 * Centered web view panel over a darkened background.
 */
public class PPMiniWebViewActivity extends BaseWindowActivity {

    @Override
    protected WindowManager.LayoutParams configureWindow(WindowManager.LayoutParams params) {
        params.gravity = Gravity.CENTER;

        return params;
    }

    public PPMiniWebViewActivity() {
        showTitleBar = false;
        showNavigation = false;
        showToolbar = false;
        keepScreenOn = false;
        centered = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing zero for both resources turns off the opening transition animation.
        overridePendingTransition(0, 0);

        // The configured color, or half-transparent black by default, darkens whatever lies behind
        // the panel.
        int darkeningColor = AppConfig.getInstance().getInt("ui-panels-darkening-layer", Color.parseColor("#80000000"));
        getWindow().getDecorView().findViewById(android.R.id.content).setBackgroundColor(darkeningColor);
    }
}
