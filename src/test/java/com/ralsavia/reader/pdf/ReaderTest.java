/*
 * Drives PPPdfReaderActivity end to end under Robolectric: opening an issue from the launcher's
 * list, turning pages, sections, ad banners, the configured menu, bookmarks and the reader-state
 * broadcast. Tests build activities through tap() and start(), which record every controller in
 * started so that destroyActivities can tear them all down after each test. tap() runs the
 * launcher until a row with the issue title appears and returns the intent its click starts.
 * start() builds the reader from an intent and waits until three pages are shown and the loading
 * fragment is gone. open() builds that intent directly for issue 301 of publication 200 at a given
 * page id.
 */
package com.ralsavia.reader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.amobee.adsdk.AmobeeAdPlaceholder;
import com.ralsavia.paperlitcore.R;
import com.ralsavia.paperlitsp.presentation.view.activity.TabbedActivity;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.content.ReaderContent;
import com.ralsavia.reader.model.bookmark.Bookmark;
import com.ralsavia.reader.model.bookmark.BookmarkList;
import com.ralsavia.reader.view.PPAdView;
import com.ralsavia.testing.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Holds every activity controller a test builds, in build order. Because the list keeps the
     * order, started.get(0) is the first reader a test opened.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Destroyed activities leave the app-wide LocalBroadcastManager, as they would on a device. */
    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : started) {
            // Each controller goes through pause, stop and destroy in the order Android would, so
            // receivers and dialogs are released before the next test.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void opensAnIssueFromTheLauncherAndTurnsItsPages() throws Exception {
        AppHarness.server().clearReceived();
        // The intent comes from tapping the October 2026 row, so the reader opens exactly as the
        // launcher would start it.
        PPPdfReaderActivity reader = start(tap("October 2026"));
        assertEquals("301", reader.getIssueId());
        assertTrue(AppHarness.texts(reader.getWindow().getDecorView()).containsAll(Arrays.asList("October 2026", "Cover", "Features")));

        // Three forward turns from the first page reach page number 3. previousPage and then
        // goToPage(0) return to the start, so the content checks below read index 0.
        reader.nextPage();
        reader.nextPage();
        reader.nextPage();
        assertEquals(3, reader.getPdfViewController().getPageNumber());
        reader.previousPage();
        reader.goToPage(0);
        ReaderContent content = reader.getContent();
        // Page index 0 is titled Page 1 and belongs to section 0, Cover. The kicker is the
        // publication name.
        assertEquals(Arrays.asList("200", "301", "otdergi-monthly", "Page 1", "0", "Cover"), Arrays.asList(content.getFolio(),
                content.getIssue(), content.getKicker(), content.getPageTitle(0), content.getSectionId(0), content.getSectionTitle(0)));
        // The page image file is named publication_issue_page, with the page counted from 1, so
        // index 0 gives 200_301_1.jpg.
        assertTrue(content.getPageImageUri(0).getPath().endsWith("200_301_1.jpg"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aPaidModelOpensAnIssueOnlyOncePurchased() throws Exception {
        // With the paid business model switched on in the JSON configuration, the reader opened
        // for an unbought issue finishes without showing any pages.
        ReaderApp.getInstance().getConfiguration().getJsonConfiguration().put("business-model-paid", true);
        // Built without start(), because start() would wait for three pages that the unpaid reader
        // never shows.
        ActivityController<PPPdfReaderActivity> controller = Robolectric.buildActivity(PPPdfReaderActivity.class, tap("November 2026")).setup();
        started.add(controller);
        final PPPdfReaderActivity unpaid = controller.get();
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unpaid.isFinishing();
            }
        }));
        assertEquals(0, ((PPReaderView) unpaid.getPdfViewController()).getPageCount());

        // Once the billing service reports a transaction for 302, tapping the same row opens the
        // reader fully.
        ReaderApp.getInstance().getBillingService().setTransactions(Arrays.<Object>asList("302"));
        PPPdfReaderActivity paid = start(tap("November 2026"));
        assertTrue(AppHarness.texts(paid.getWindow().getDecorView()).containsAll(Arrays.asList("November 2026", "Cover", "Features")));
    }

    @Test
    public void choosingASectionGoesToItsFirstPage() throws Exception {
        PPPdfReaderActivity reader = open("1");
        Gallery labels = (Gallery) reader.findViewById(R.id.reader_section_labels);
        // The issue shows three section labels, and the banner container starts with no child in
        // this setup.
        assertEquals(3, labels.getCount());
        assertEquals(0, ((ViewGroup) reader.findViewById(R.id.reader_banner_container)).getChildCount());
        // Clicking the label at position 1 jumps to that section's first page, here page index 1,
        // in the section titled Editorial.
        labels.performItemClick(labels, 1, 0);
        assertEquals(1, reader.getCurrentPage());
        assertEquals("Editorial", reader.getContent().getSectionTitle(1));
    }

    @Test
    public void theReaderShowsTheConfiguredBannerThroughItsProvider() throws Exception {
        String web = "http://localhost:8089/ads/banner?width=320&height=50&refresh=30";
        // config returns the previous value, and the finally block puts it back so later tests see
        // the original banner setting.
        String before = AppHarness.config("advertising-banner-url", web);
        try {
            PPAdView ad = (PPAdView) open("1").findViewById(R.id.reader_ad_view);
            assertEquals(web, shadowOf((WebView) ad.getChildAt(0)).getLastLoadedUrl());
            // toPixels converts dp to pixels. With refresh in the URL the banner is 330 wide, and
            // without refresh it is exactly the 320 the URL asks for.
            assertEquals(ReaderApp.toPixels(330), ad.getLayoutParams().width);
            AppHarness.config("advertising-banner-url", "http://localhost:8089/ads/banner?width=320&height=50");
            assertEquals(ReaderApp.toPixels(320), open("1").findViewById(R.id.reader_ad_view).getLayoutParams().width);

            // A URL with this other scheme gets the ad SDK's placeholder view instead of a
            // WebView. Its log line shows that the ad space and refresh were read from the query.
            AppHarness.config("advertising-banner-url", "neomobile://ads.example/banner?adSpace=7&width=320&height=50&refresh=30");
            ViewGroup banner = (ViewGroup) open("1").findViewById(R.id.reader_banner_container);
            assertTrue(banner.getChildAt(0) instanceof AmobeeAdPlaceholder);
            assertTrue(ShadowLog.getLogsForTag("Amobee").get(0).msg.contains("ad space 7, refresh 30"));

            // A height that is not a number leaves the banner container empty instead of failing
            // the reader.
            AppHarness.config("advertising-banner-url", "http://localhost:8089/ads/banner?width=320&height=x&refresh=30");
            assertEquals(0, ((ViewGroup) open("1").findViewById(R.id.reader_banner_container)).getChildCount());
        } finally {
            AppHarness.config("advertising-banner-url", before);
        }
    }

    @Test
    public void theMenuComesFromTheConfigurationAndOpensItsUrls() throws Exception {
        // Clearing the recorded requests lets the check below prove that opening the reader asked
        // for /archive/list.
        AppHarness.server().clearReceived();
        PPPdfReaderActivity reader = open("2");
        // Gives background work 300 ms so the toolbar menu built from the configuration is in
        // place.
        AppHarness.settle(300);
        Menu menu = ((Toolbar) reader.findViewById(R.id.reader_toolbar)).getMenu();
        assertEquals(3, menu.size());
        assertEquals("Gallery", menu.findItem(R.id.edit_option_menu).getTitle());
        assertNotNull(menu.getItem(0).getIcon());
        assertFalse(AppHarness.server().received("/archive/list").isEmpty());

        // Item id 2 opens its configured URL in a new activity, and item id 1 shows the
        // reader_bookmarks fragment.
        menu.performIdentifierAction(2, 0);
        assertEquals("http://localhost:8089/galleries/12/json.html", shadowOf(reader).getNextStartedActivity().getDataString());
        menu.performIdentifierAction(1, 0);
        assertTrue(((com.ralsavia.readers.bookmark.BookmarksFragment) reader.getSupportFragmentManager().findFragmentByTag("reader_bookmarks")).isShown());
    }

    @Test
    public void bookmarksAddRemoveAndOpenPages() throws Exception {
        PPPdfReaderActivity reader = open("2");
        BookmarkList bookmarks = ReaderApp.getInstance().getBookmarks();
        // The bookmark list is shared across the app, so it is cleared to start the test from
        // none.
        bookmarks.clear();
        View add = reader.findViewById(R.id.add_to_bookmarks_button_layout);
        reader.findViewById(R.id.add_to_bookmarks_button_image).performClick();
        // The URI's last segment is one less than the intent's page id. Opened at page id 2, the
        // bookmark is /200/301/1, and opening it later sends page id 2 again.
        assertEquals("[/200/301/1]", uris(bookmarks));
        // The add button is hidden while the current page is bookmarked and shows again on any
        // other page.
        assertEquals(View.GONE, add.getVisibility());
        reader.previousPage();
        assertEquals(View.VISIBLE, add.getVisibility());
        reader.nextPage();
        assertEquals(View.GONE, add.getVisibility());
        // A BookmarkList newly built on the activity reads back the same bookmark, so the add was
        // stored and not only kept in the shared instance.
        assertEquals("[/200/301/1]", uris(new BookmarkList(reader)));

        // This bookmark has an empty issue id and page 2. Opening it sends an empty issue id, page
        // id 3 and the free flag.
        bookmarks.add(new Bookmark("200", "", 2, "Features", "2", null, "Features", "", true));
        ListView list = (ListView) reader.findViewById(R.id.reader_bookmarks);
        // The assertions rely on list order: position 1 is the bookmark added here and position 0
        // is the one added by the button.
        list.getAdapter().getView(1, null, list).performClick();
        Intent opened = shadowOf(reader).getNextStartedActivity();
        assertEquals(Arrays.asList("", "200", "3", true), Arrays.<Object>asList(opened.getStringExtra(PPPdfReaderActivity.READER_INTENT_ISSUE_ID),
                opened.getStringExtra(PPPdfReaderActivity.READER_INTENT_PUBLICATION_ID),
                opened.getStringExtra(PPPdfReaderActivity.READER_INTENT_PAGE_ID), opened.getBooleanExtra(PPPdfReaderActivity.READER_INTENT_IS_FREE, false)));
        View first = list.getAdapter().getView(0, null, list);
        first.performClick();
        opened = shadowOf(reader).getNextStartedActivity();
        assertEquals(Arrays.asList("301", "200", "2"), Arrays.asList(opened.getStringExtra(PPPdfReaderActivity.READER_INTENT_ISSUE_ID),
                opened.getStringExtra(PPPdfReaderActivity.READER_INTENT_PUBLICATION_ID), opened.getStringExtra(PPPdfReaderActivity.READER_INTENT_PAGE_ID)));

        // Removing the first row's bookmark leaves only /200//2. The add button reappears because
        // the current page is no longer bookmarked.
        first.findViewById(R.id.remove_bookmark).performClick();
        assertEquals("[/200//2]", uris(bookmarks));
        assertEquals(View.VISIBLE, add.getVisibility());
    }

    @Test
    public void anOpenedBookmarkLeavesNoLoadingDialogOnTheEarlierReader() throws Exception {
        PPPdfReaderActivity reader = open("2");
        // open() has built only one controller so far, so index 0 is this reader's controller.
        ActivityController<?> earlier = started.get(0);
        ReaderApp.getInstance().getBookmarks().clear();
        reader.findViewById(R.id.add_to_bookmarks_button_image).performClick();
        ListView list = (ListView) reader.findViewById(R.id.reader_bookmarks);
        list.getAdapter().getView(0, null, list).performClick();
        // Idling the main looper runs the work the click posted, which shows the loading dialog on
        // this reader.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(reader.getSupportFragmentManager().findFragmentByTag("loading_dialog"));
        // The first reader is paused before the new one starts, as Android does. Bringing it back
        // after the new reader has loaded must find the dialog removed.
        earlier.pause();
        assertEquals("301", start(shadowOf(reader).getNextStartedActivity()).getIssueId());
        earlier.stop().restart().resume();
        assertNull(reader.getSupportFragmentManager().findFragmentByTag("loading_dialog"));
    }

    @Test
    public void theReaderStateBroadcastClosesOrReloads() throws Exception {
        PPPdfReaderActivity reader = open("1");
        AppHarness.server().clearReceived();
        // Reasons 7 and then 2 together cause exactly one new request for issue 301 and leave the
        // reader open with its three sections, while reason 0 finishes it.
        state(reader, 7);
        state(reader, 2);
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AppHarness.server().received("/projects/100/publication-names/otdergi-monthly/issues/301").size() == 1;
            }
        }));
        // Waiting another 300 ms confirms that no second request follows the first.
        AppHarness.settle(300);
        assertEquals(1, AppHarness.server().received("/projects/100/publication-names/otdergi-monthly/issues/301").size());
        assertFalse(reader.isFinishing());
        assertEquals(3, ((Gallery) reader.findViewById(R.id.reader_section_labels)).getCount());
        state(reader, 0);
        assertTrue(reader.isFinishing());
    }

    private static void state(PPPdfReaderActivity reader, int reason) {
        // Sent through the LocalBroadcastManager of the reader's context. Idling the main looper
        // delivers the broadcast before this method returns.
        LocalBroadcastManager.getInstance(reader).sendBroadcast(new Intent("com.ralsavia.readers.READER_STATE").putExtra("reason", reason));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PPPdfReaderActivity open(String page) throws Exception {
        AppHarness.server();
        // Builds the intent as the launcher would, with the page id passed as a string.
        return start(new Intent(RuntimeEnvironment.getApplication(), PPPdfReaderActivity.class)
                .putExtra(PPPdfReaderActivity.READER_INTENT_ISSUE_ID, "301")
                .putExtra(PPPdfReaderActivity.READER_INTENT_PUBLICATION_ID, "200")
                .putExtra(PPPdfReaderActivity.READER_INTENT_PAGE_ID, page));
    }

    /** Starts the launcher, taps the issue's row once the list shows it and gives the intent the tap starts. */
    private Intent tap(final String title) throws Exception {
        AppHarness.server();
        ActivityController<TabbedActivity> controller = Robolectric.buildActivity(TabbedActivity.class).setup();
        started.add(controller);
        final TabbedActivity launcher = controller.get();
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(launcher.getWindow().getDecorView(), title) != null;
            }
        }));
        View row = find(launcher.getWindow().getDecorView(), title);
        // The matched text sits inside the row, so the loop walks up to the direct child of the
        // RecyclerView, which is the row that gets clicked.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Robolectric records a started activity instead of launching it, so the intent is read
        // back from the launcher's shadow.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Starts the reader and waits until its pages are shown and the loading dialog has gone. */
    private PPPdfReaderActivity start(Intent intent) throws Exception {
        ActivityController<PPPdfReaderActivity> controller = Robolectric.buildActivity(PPPdfReaderActivity.class, intent).setup();
        started.add(controller);
        final PPPdfReaderActivity reader = controller.get();
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three is the page count of the test issues opened here. A null reader_loading
                // fragment means loading has finished.
                return ((PPReaderView) reader.getPdfViewController()).getPageCount() == 3
                        && reader.getSupportFragmentManager().findFragmentByTag("reader_loading") == null;
            }
        }));
        return reader;
    }

    private static String uris(BookmarkList bookmarks) {
        StringBuilder uris = new StringBuilder();
        for (Bookmark bookmark : bookmarks) {
            // Joins the URIs with a comma and space inside brackets, giving [/200/301/1] for one
            // bookmark, which matches the asserted strings.
            uris.append(uris.length() > 0 ? ", " : "").append(bookmark.getUri());
        }
        return "[" + uris + "]";
    }

    private static View find(View view, String text) {
        for (TextView shown : AppHarness.find(view, TextView.class)) {
            // contentEquals compares against any CharSequence, so styled text still matches. The
            // first match in layout order wins, and null means the text is not shown.
            if (text.contentEquals(shown.getText())) {
                return shown;
            }
        }
        return null;
    }
}
