/*
 * Shows the launching intent's page in a panel activity built in code: a white vertical panel with
 * an optional toolbar on top and a frame below that holds a WebFragment. The subclass's flags are
 * read in onCreate, after the constructor has set them, to pick the window feature, the screen-on
 * flag, the toolbar buttons and the panel size. The toolbar's back and forward buttons look up the
 * fragment in the content frame each time they are tapped, so they keep working after the fragment
 * is restored.
 */
package com.ralsavia.reader.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralsavia.android.otdergi.R;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.fragment.web.WebFragment;
import com.ralsavia.reader.model.AppConfig;

/**
 * Base of the panel activities: shows the intent's data URL in a web panel. Subclasses set the
 * flags in their constructor: title bar, toolbar (with a close button), navigation (back/forward
 * in the toolbar), keep-screen-on, and centered (the panel takes part of the window, centered).
 * configureWindow lets them adjust the window's layout params.
 */
public class BaseWindowActivity extends FragmentActivity {

    /**
     * Share of the screen's width and height that a centered panel takes.
     */
    private static final float CENTERED_PANEL_FRACTION = 0.8f;
    private static final int TOOLBAR_HEIGHT_DP = 48;

    /**
     * Field initializers run before a subclass constructor's body, so a subclass can overwrite
     * these defaults there, and onCreate reads the final values.
     */
    boolean showTitleBar = true;
    boolean showNavigation = true;
    boolean showToolbar = true;
    boolean keepScreenOn = false;
    boolean centered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, so this runs before
        // super.onCreate and setContentView.
        if (!showTitleBar) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Subclasses edit the current attributes in configureWindow, and the result is written
        // back to the window before the content is built.
        window.setAttributes(configureWindow(window.getAttributes()));

        // The panel and its content frame must exist before the fragment transaction below, which
        // looks up the frame by its id.
        setContentView(buildPanel(), panelLayoutParams());

        // After a restore, the fragment manager puts the saved WebFragment back into the same
        // frame, so adding another one here would stack two panels.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.g4_window_panel_content, new WebFragment(AppConfig.getInstance()))
                    .commit();
        }
    }

    /**
     * Default keeps the window's attributes unchanged, and whatever this returns is applied to the
     * window as is.
     */
    protected WindowManager.LayoutParams configureWindow(WindowManager.LayoutParams params) {
        return params;
    }

    private View buildPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);

        if (showToolbar) {
            panel.addView(buildToolbar(), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ReaderApp.toPixels(TOOLBAR_HEIGHT_DP)));
        }

        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.g4_window_panel_content);
        // A height of 0 with weight 1 lets the content frame fill whatever height the toolbar
        // leaves free.
        panel.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return panel;
    }

    private View buildToolbar() {
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);

        if (showNavigation) {
            toolbar.addView(toolbarButton(android.R.drawable.ic_media_previous, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = findWebView();
                    // Does nothing while the fragment has no WebView as its view or has no history
                    // in that direction.
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            }));
            toolbar.addView(toolbarButton(android.R.drawable.ic_media_next, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = findWebView();
                    if (webView != null && webView.canGoForward()) {
                        webView.goForward();
                    }
                }
            }));
        }

        View spacer = new View(this);
        // The weighted spacer takes all the free width, so the close button always sits at the
        // right end, with or without the navigation buttons.
        toolbar.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));

        toolbar.addView(toolbarButton(android.R.drawable.ic_menu_close_clear_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close ends the activity whatever the navigation flag says, because it is added
                // outside that check.
                finish();
            }
        }));
        return toolbar;
    }

    private ImageButton toolbarButton(int iconId, View.OnClickListener listener) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(iconId);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(listener);
        return button;
    }

    private FrameLayout.LayoutParams panelLayoutParams() {
        if (!centered) {
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // For a 1080 x 1920 screen, a centered panel is 864 x 1536 pixels (the cast truncates) and
        // is placed in the middle of the window.
        return new FrameLayout.LayoutParams(
                (int) (metrics.widthPixels * CENTERED_PANEL_FRACTION),
                (int) (metrics.heightPixels * CENTERED_PANEL_FRACTION),
                Gravity.CENTER);
    }

    private WebView findWebView() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.g4_window_panel_content);
        View view = fragment != null ? fragment.getView() : null;
        // Null when no fragment is in the frame yet or its root view is not a WebView.
        return view instanceof WebView ? (WebView) view : null;
    }
}
