/*
 * Hosts a web page from the launching intent's data URI in a BrowserController with a web
 * fragment, and offers back, forward and open-in-external-browser actions in the options menu.
 * setupContent builds and attaches the controller, and onPause and onDestroy then pause and
 * destroy it. The same data URI picks the content style and, through its ppnav query parameter,
 * the navigation mode used by both the controller and the menu icons. Menu icons come from a file
 * under the storage path or from a packaged icon, and are tinted once a remote config value
 * arrives.
 */
package com.ralsavia.reader.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.ralsavia.paperlitcore.R;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.browser.BrowserController;
import com.ralsavia.reader.util.ui.BrowserIconLoader;
import com.ralsavia.reader.fragment.web.WebFragment;
import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.service.firebase.RemoteConfigCallback;
import com.ralsavia.reader.service.firebase.RemoteConfigLoader;

import java.io.File;

public class PPBrowserActivity extends PPBaseActivity {

    /**
     * Maps each menu item id to the name part of its icon file, so "back" becomes
     * ui-browser-back-icon.png.
     */
    private final SparseArray<String> menuIconNames = new SparseArray<String>() {{
        put(R.id.action_browser_back, "back");
        put(R.id.action_browser_forward, "forward");
        put(R.id.action_browser_open_external_browser, "open-in-browser");
    }};

    private BrowserController browser;
    private RemoteConfigLoader tintService;

    @Override
    protected void setupOrientation() {

        // With no SENDER extra, or a sender name ending in PPHomeActivity, the base class
        // orientation applies; any other sender lets the screen follow the sensor.
        String sender = getIntent().getStringExtra("SENDER");
        if ((sender == null) || sender.endsWith("PPHomeActivity")) {
            super.setupOrientation();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    protected void setupContent() {
        Uri browserUrl = getIntent().getData();
        browser = new BrowserController(browserUrl);
        // -1 and Uri.EMPTY are passed where PPHeaderActivity passes a header layout id and a
        // header URI.
        browser.attach(this, new WebFragment(AppConfig.getInstance()),
                -1,
                getHeaderColor(),
                getContentStyle(),
                resolveNavigationMode(),
                Uri.EMPTY,
                getHeaderTitle());

        setController(browser);
    }

    @Override
    protected void setupHeader() {
    }

    /**
     * Returns the secondary mode only when the data URI carries ppnav=secondary, as in
     * page?ppnav=secondary; a missing URI, a missing parameter or any other value keeps the
     * primary mode.
     */
    private int resolveNavigationMode() {
        Uri browserUrl = getIntent().getData();

        int mode = getPrimaryNavigationMode();

        if (browserUrl != null) {
            String navMode = browserUrl.getQueryParameter("ppnav");

            if (TextUtils.equals(navMode, "secondary")) {
                mode = getSecondaryNavigationMode();
            }
        }

        return mode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        BrowserIconLoader iconLoader =
                new BrowserIconLoader(getResources(), getAssets());

        getMenuInflater().inflate(R.menu.browser_menu, menu);
        for (int j = 0; j < menu.size(); j++) {
            MenuItem item = menu.getItem(j);
            String iconName = menuIconNames.get(item.getItemId());
            // A file at the storage path takes precedence over the packaged icon of the same name;
            // either way the icon is loaded at size 24 for the current navigation mode.
            String iconPath =
                    StringUtils.getStoragePath() + "/assets/ui-browser-" + iconName + "-icon.png";
            BitmapDrawable drawable;
            if (new File(iconPath).exists()) {
                drawable =
                        iconLoader.loadFromFile(iconPath, 24, resolveNavigationMode());
            } else {
                drawable = iconLoader.loadByName("ui-browser-" + iconName + "-icon",
                        24,
                        resolveNavigationMode());
            }

            if (drawable != null) {
                item.setIcon(drawable);
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                // An item without an icon is removed, and decrementing j makes the next pass read
                // the item that shifted into this slot: if back fails at index 0, forward moves to
                // index 0 and is still checked.
                menu.removeItem(item.getItemId());
                j--;
            }
        }

        // Kept in a field so onDestroy can stop it; the callback may arrive after the loop above
        // and recolors whichever items survived.
        tintService =
                new RemoteConfigLoader("ui-application-navigation-tint-color", this, new RemoteConfigCallback() {
                    @Override
                    public void onValue(Object color) {
                        int tintColor =
                                Color.parseColor(StringUtils.valueOrDefault(color.toString(), "#FFFFFFFF"));
                        for (int j = 0; j < menu.size(); j++) {
                            // SRC_IN keeps each icon's alpha shape and replaces its color with the
                            // tint.
                            menu.getItem(j).getIcon().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                        }

                    }
                });
        tintService.start();

        // do NOT call super.onCreateOptionsMenu()
        return true;
    }

    @Override
    protected void onPause() {
        browser.pause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        tintService.stop();
        browser.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        int id = item.getItemId();

        if (id == R.id.action_browser_back) {
            goBack();
        } else if (id == R.id.action_browser_forward) {
            goForward();
        } else if (id == R.id.action_browser_open_external_browser) {
            openExternal();
        } else {
            // Any other id goes to the base class, and its result is returned.
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    protected int getContentStyle() {
        Uri browserUrl = getIntent().getData();
        // styleResolver is inherited, and the style comes from the same data URI that the
        // controller loads.
        return styleResolver.resolve(browserUrl);
    }

    private void openExternal() {
        browser.openInExternalBrowser();
    }

    private void goForward() {
        browser.goForward();
    }

    private void goBack() {
        browser.goBack();
    }

}
