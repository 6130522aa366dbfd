/*
 * Covers the screens that wrap a WebView: the full browser with its tinted navigation menu, the
 * browser reached through ReaderApp.openLink, the header browser, and the panels with or without
 * navigation buttons. Each screen is started from a view intent for a content server URL and given
 * 200 ms to settle. Views are then found by type in the window. History is pushed through the
 * shadow WebView so the back and forward actions have somewhere to go.
 */
package com.ralsavia.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.ActionMenuView;
import android.view.Gravity;
import android.view.Menu;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralsavia.paperlitcore.R;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.stub.server.ContentServer;
import com.ralsavia.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Two server URLs used as pages; the tests compare only the URLs loaded and kept in history.
     */
    private static final String PAGE = ContentServer.BASE + "/covers/301.png";
    private static final String PAGE2 = ContentServer.BASE + "/covers/302.png";

    @Test
    public void browserShowsThePageWithATintedMenuThatNavigates() throws Exception {
        AppHarness.server().clearReceived();
        PPBrowserActivity activity = start(PPBrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)));
        WebView web = AppHarness.find(activity.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // A plain view intent keeps the browser in portrait; the openLink route below gets the
        // sensor orientation instead.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        final Menu menu = AppHarness.find(activity.getWindow().getDecorView(), ActionMenuView.class).get(0).getMenu();
        assertEquals(3, menu.size());
        // The tint comes from a remote config value fetched once, so the test polls until every
        // icon carries an SRC_IN filter of 0xFFFFC107.
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < menu.size(); i++) {
                    if (!new PorterDuffColorFilter(0xFFFFC107, PorterDuff.Mode.SRC_IN).equals(menu.getItem(i).getIcon().getColorFilter())) {
                        return false;
                    }
                }
                return true;
            }
        }));
        assertEquals(1, AppHarness.server().received("/remote-config/ui-application-navigation-tint-color").size());

        // Two history entries let back return to PAGE and forward reach PAGE2 again;
        // open-externally then hands the current URL, PAGE2, to a view intent.
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory(PAGE2);
        menu.performIdentifierAction(R.id.action_browser_back, 0);
        assertEquals(PAGE, web.getUrl());
        menu.performIdentifierAction(R.id.action_browser_forward, 0);
        assertEquals(PAGE2, web.getUrl());
        menu.performIdentifierAction(R.id.action_browser_open_external_browser, 0);
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(PAGE2, external.getDataString());
    }

    @Test
    public void openLinkSendsAWebLinkToTheBrowserWithItsSenderAndNavigation() throws Exception {
        PPBrowserActivity sender = start(PPBrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)));
        // openLink called from a browser starts PPBrowserActivity for a web link carrying
        // ppnav=secondary.
        ReaderApp.openLink(sender, PAGE2 + "?ppnav=secondary");
        Intent sent = shadowOf(sender).getNextStartedActivity();
        assertEquals(PPBrowserActivity.class.getName(), sent.getComponent().getClassName());

        // what stands at the icon's path under the storage path is taken, though the icon by name would load
        new File(StringUtils.getStoragePath(), "assets/ui-browser-forward-icon.png").mkdirs();
        // The intent openLink built is started unchanged: the browser follows the sensor, gives
        // navigationMode 1 to its first fragment, and keeps only back and open-externally in its
        // menu.
        PPBrowserActivity browser = start(PPBrowserActivity.class, sent);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, browser.getRequestedOrientation());
        assertEquals(1, browser.getSupportFragmentManager().getFragments().get(0).getArguments().getInt("navigationMode"));
        Menu menu = AppHarness.find(browser.getWindow().getDecorView(), ActionMenuView.class).get(0).getMenu();
        assertEquals(2, menu.size());
        assertEquals(R.id.action_browser_back, menu.getItem(0).getItemId());
        assertEquals(R.id.action_browser_open_external_browser, menu.getItem(1).getItemId());
    }

    @Test
    public void headerBrowserShowsItsHeaderAboveThePage() throws Exception {
        // simple_list_item_1 is a single TextView, so the first TextView in the window is the
        // header that receives the title and colour.
        PPHeaderActivity activity = start(PPHeaderActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE))
                .putExtra("HEADER_LAYOUT_ID", android.R.layout.simple_list_item_1)
                .putExtra("HEADER_COLOR", 0xFF336699).putExtra("HEADER_TITLE", "Otdergi"));
        TextView header = AppHarness.find(activity.getWindow().getDecorView(), TextView.class).get(0);
        assertEquals("Otdergi", header.getText().toString());
        assertEquals(0xFF336699, ((ColorDrawable) header.getBackground()).getColor());
        assertEquals(PAGE, shadowOf(AppHarness.find(activity.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl());
    }

    @Test
    public void panelsShowThePageInTheirWindow() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE));
        PPMiniWebViewActivity mini = start(PPMiniWebViewActivity.class, intent);
        assertEquals(PAGE, shadowOf(AppHarness.find(mini.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl());
        // The mini panel dims what lies behind it with half-transparent black, centres its window
        // and has no buttons.
        assertEquals(0x80000000, ((ColorDrawable) mini.findViewById(android.R.id.content).getBackground()).getColor());
        assertEquals(Gravity.CENTER, mini.getWindow().getAttributes().gravity);
        assertEquals(0, AppHarness.find(mini.getWindow().getDecorView(), ImageButton.class).size());

        // ShowNavigationActivity has three buttons, the first going back in the history, and keeps
        // the screen on while shown.
        ShowNavigationActivity shown = start(ShowNavigationActivity.class, intent);
        WebView web = AppHarness.find(shown.getWindow().getDecorView(), WebView.class).get(0);
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory(PAGE2);
        List<ImageButton> buttons = AppHarness.find(shown.getWindow().getDecorView(), ImageButton.class);
        assertEquals(3, buttons.size());
        buttons.get(0).performClick();
        assertEquals(PAGE, web.getUrl());
        assertTrue((shown.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // SHOW_NAVIGATION false leaves a single button; CenteredActivity's only button finishes
        // it.
        ShowNavigationActivity hidden = start(ShowNavigationActivity.class, new Intent(intent).putExtra("SHOW_NAVIGATION", false));
        assertEquals(1, AppHarness.find(hidden.getWindow().getDecorView(), ImageButton.class).size());
        CenteredActivity centered = start(CenteredActivity.class, intent);
        buttons = AppHarness.find(centered.getWindow().getDecorView(), ImageButton.class);
        assertEquals(1, buttons.size());
        buttons.get(0).performClick();
        assertTrue(centered.isFinishing());
    }

    private static <T extends FragmentActivity> T start(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Gives posted loads and the remote config answer 200 ms to apply before the caller reads
        // views.
        AppHarness.settle(200);
        return activity;
    }
}
