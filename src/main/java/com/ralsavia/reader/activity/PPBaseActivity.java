/*
 * Base of the browser-like activities: onCreate creates the style resolver and then calls the
 * subclass's hooks in a fixed order. The header getters read the launching intent's extras each
 * time they are called, with a fallback value for each missing extra. The navigation-mode getters
 * return fixed constants that subclasses may override.
 */
package com.ralsavia.reader.activity;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.util.browser.BrowserController;

/**
 * Base of the browser-like activities. onCreate runs the hooks in order: orientation, content,
 * header. Header data comes from the launching intent's extras.
 */
public abstract class PPBaseActivity extends AppCompatActivity {

    /**
     * Returned by the navigation-mode getters below, and subclasses can override those getters.
     */
    private static final int PRIMARY_NAVIGATION_MODE = 0;
    private static final int SECONDARY_NAVIGATION_MODE = 1;
    private static final int DEFAULT_CONTENT_STYLE = 0;

    protected ContentStyleResolver styleResolver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resolver is created before the hooks run, so setupContent and setupHeader can
        // already use it.
        styleResolver = new ContentStyleResolver(DEFAULT_CONTENT_STYLE);
        setupOrientation();
        setupContent();
        setupHeader();
    }

    /**
     * Tablets follow the user's rotation, phones stay in portrait.
     */
    protected void setupOrientation() {
        // The first value is used on tablets and the second on phones, going by the method comment
        // above.
        ReaderApp.applyOrientation(this, ActivityInfo.SCREEN_ORIENTATION_USER,
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    protected abstract void setupContent();

    protected abstract void setupHeader();

    protected abstract int getContentStyle();

    /**
     * The subclasses keep their controller themselves.
     */
    protected void setController(BrowserController controller) {
    }

    protected int getHeaderColor() {
        // 0 when the intent has no "HEADER_COLOR" extra.
        return getIntent().getIntExtra("HEADER_COLOR", 0);
    }

    /**
     * -1 when the intent names no header layout.
     */
    protected int getHeaderLayoutId() {
        return getIntent().getIntExtra("HEADER_LAYOUT_ID", -1);
    }

    protected String getHeaderTitle() {
        return getIntent().getStringExtra("HEADER_TITLE");
    }

    protected Uri getHeaderUri() {
        String uri = getIntent().getStringExtra("HEADER_URI");
        // Never returns null: a missing "HEADER_URI" extra gives Uri.EMPTY.
        return uri != null ? Uri.parse(uri) : Uri.EMPTY;
    }

    protected int getPrimaryNavigationMode() {
        return PRIMARY_NAVIGATION_MODE;
    }

    protected int getSecondaryNavigationMode() {
        return SECONDARY_NAVIGATION_MODE;
    }
}
