/*
 * Robolectric tests checking that tracker calls reach the analytics records kept by the stub
 * server, per account, and that the legacy provider writes its hits to the log. They cover the
 * app's tracker facade, the analytics bridge command, the session started and ended by an
 * activity's lifecycle, and the rules of the platform provider. The helpers poll through
 * AppHarness.waitFor. events flattens each record into its fields plus its label, seen looks for
 * one field value, and dispatched reads the legacy tag's log with the account prefix stripped.
 */
package app.analytics.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsavia.actions.tracking.AnalyticsCommand;
import com.ralsavia.paperlitsp.presentation.view.activity.TabbedActivity;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.issue.PPIssue;
import com.ralsavia.reader.tracking.Tracker;
import com.ralsavia.reader.util.JsCallback;
import com.ralsavia.stub.server.AnalyticsRoutes;
import com.ralsavia.testing.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static PPIssue issue() {
        PPIssue issue = new PPIssue("301", "2026-10-01");
        issue.setPublicationId("200");
        return issue;
    }

    /** The account's events of that name (label and fields), once at least `count` are recorded. */
    private static List<JSONObject> events(String account, String name, int count) throws Exception {
        // Waits until at least count records exist. A count of 0 returns at once, which lets seen
        // poll repeatedly.
        AppHarness.waitFor(() -> AnalyticsRoutes.recorded(account, name).size() >= count);
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : AnalyticsRoutes.recorded(account, name)) {
            // The label is copied into the fields object, so a caller can match "label" like any
            // other field.
            events.add(event.getJSONObject("fields").put("label", event.optString("label")));
        }
        return events;
    }

    /** Whether the app's account records an event of that name whose field (or label) has the value. */
    private static boolean seen(String name, String key, String value) throws Exception {
        return AppHarness.waitFor(() -> {
            // Reads the records afresh on each poll, so a record that arrives late still counts.
            for (JSONObject fields : events("otdergi-analytics", name, 0)) {
                if (value.equals(fields.optString(key))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** What the legacy tracker dispatched to the log, each hit of the account without its prefix. */
    private static List<String> dispatched(String account) {
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            // Strips the account prefix, leaving lines such as "pageview /download/200/301".
            log.add(item.msg.replace(account + " (dispatch period 180 s): ", ""));
        }
        return log;
    }

    @Test
    public void facadeCallsReachThePlatformRecord() throws Exception {
        AppHarness.server();
        ReaderApp app = ReaderApp.getInstance();
        Tracker tracker = app.getTracker();
        app.trackEvent(app, "menuOpen", "menu", "tap", null, "301", null);
        tracker.trackView("browserView", "http://x");
        tracker.trackIssueView(issue(), "gallery", "g1", null);
        tracker.trackState("home", "shelf");
        tracker.setPushToken("android-t1");
        tracker.trackAction("share", "s1");
        // trackEvent's category, action and issue id become separate fields of the "menuOpen"
        // record.
        assertTrue(seen("menuOpen", "category", "menu") && seen("menuOpen", "action", "tap") && seen("menuOpen", "issueId", "301"));
        assertTrue(seen("browserView", "value", "http://x"));
        // trackIssueView is recorded under the name "feature", with the view id "g1" as detail.
        assertTrue(seen("feature", "detail", "g1") && seen("feature", "issueId", "301"));
        // trackState joins its two parts with a slash: "home" and "shelf" become "home/shelf".
        assertTrue(seen("screenView", "screen", "home/shelf"));
        assertTrue(seen("pushtoken", "token", "android-t1") && seen("pushtoken", "label", "pushtoken"));
        assertTrue(seen("share", "detail", "s1"));
        // getCategoryId strips the "analytics-" prefix.
        assertEquals("open-thumbnails", tracker.getCategoryId("analytics-open-thumbnails"));
    }

    @Test
    public void editionCategoriesCarryTheirEdition() throws Exception {
        AppHarness.server();
        new AnalyticsCommand().execute(ReaderApp.getInstance(), new JSONArray("[\"edicola_archivio_open\",\"2026\"]"), new JsCallback(null, null));
        // For this category, the edition argument is appended to the category in the detail:
        // "edicola_archivio_open/2026".
        assertTrue(seen("edicola_archivio_open", "detail", "edicola_archivio_open/2026"));
    }

    @Test
    public void activityResumeAndPauseStartAndEndTheSession() throws Exception {
        AppHarness.server();
        // Taken before the activity starts, so it bounds the session duration from above.
        long start = System.currentTimeMillis();
        ActivityController<TabbedActivity> launcher = Robolectric.buildActivity(TabbedActivity.class).setup();
        ReaderApp.getInstance().getTracker().trackView("browserView", "http://x");
        // Keeps the session open for at least 2100 ms, the lower bound checked below.
        AppHarness.settle(2100);
        // Records already present are counted so that only the record produced by this pause is
        // read.
        int before = AnalyticsRoutes.recorded("otdergi-analytics", "sessionDuration").size();
        launcher.pause().stop().destroy();
        long end = System.currentTimeMillis();
        long duration = events("otdergi-analytics", "sessionDuration", before + 1).get(before).getLong("duration");
        assertTrue(duration + " ms", duration >= 2100 && duration <= end - start);
        // The view also reaches the legacy account as an event with count 1.
        assertTrue(dispatched("UA-000000-1").contains("event com.ralsavia.android.otdergi/browserView/http://x/1"));
    }

    @Test
    public void legacyProviderDispatchesItsHitsOnSessionEnd() {
        GoogleAnalyticsProvider google = new GoogleAnalyticsProvider("UA-9");
        google.startSession(null);
        google.trackIssueDownloadStarted(issue());
        // The page number is padded to three digits in both hits: 7 becomes "007".
        google.trackIssueReadStarted(issue(), 7, "shelf");
        // The ad click hit carries the ad id "ad1", not the unit "top".
        google.trackAdClick("top", "ad1");
        google.endSession(null);
        List<String> log = dispatched("UA-9");
        assertTrue(log.toString(), log.containsAll(java.util.Arrays.asList(
                "event com.ralsavia.android.otdergi/download/200/301/1", "pageview /download/200/301",
                "event com.ralsavia.android.otdergi/read/200/301/007/1", "pageview /read/200/301/007",
                "event com.ralsavia.android.otdergi/ad-click/ad1/1")));
    }

    @Test
    public void platformProviderKeepsItsRules() throws Exception {
        AppHarness.server();
        PPIssue issue = issue();
        PlatformAnalyticsProvider first = new PlatformAnalyticsProvider("rules");
        first.trackIssueDownloadStarted(issue);
        Thread.sleep(50);
        // The completion below is reported by another instance of the same account. Its duration
        // of at least 50 ms shows it is measured from the first of these two starts.
        first.trackIssueDownloadStarted(issue);
        PlatformAnalyticsProvider p = new PlatformAnalyticsProvider("rules");
        p.trackIssueDownloadCompleted(issue, 100, "shelf");
        // The repeated completion must produce only one record.
        p.trackIssueDownloadCompleted(issue, 100, "shelf");

        p.trackIssueReadStarted(issue, 0, null);
        Thread.sleep(5);
        // Page 0 is read; the assertion below expects no "000" record.
        p.trackIssueRead(issue, 0);
        int page = 100;
        long time;
        // Loops until a start and read pair falls within one millisecond. The assertion expects
        // that last page, read for under a millisecond, to leave no record.
        do {
            time = System.currentTimeMillis();
            p.trackIssueReadStarted(issue, ++page, null);
            p.trackIssueRead(issue, page);
        } while (System.currentTimeMillis() != time);
        p.trackIssueReadStarted(issue, 7, "shelf");
        p.trackIssueReadStarted(issue, 9, null);
        Thread.sleep(5);
        // Starting 7 with extra "shelf", then 9, then reading 7 must leave records for both pages,
        // with 7 keeping its extra.
        p.trackIssueRead(issue, 7);

        p.trackAdImpression("top", "ad0");
        // Only one advImpression is expected, carrying "ad1" from this load call, and none for the
        // impression of "ad0" above.
        p.trackAdLoad("top", "ad1");
        p.startSession(null);
        Thread.sleep(10);
        // This 10 ms session must leave no sessionDuration record.
        p.endSession(null);
        p.startSession(null);
        Thread.sleep(2100);
        // A fresh instance and p both end the 2100 ms session, but exactly one record is expected.
        new PlatformAnalyticsProvider("rules").endSession(null);
        p.endSession(null);

        events("rules", "sessionDuration", 1);
        // Waits for the first record, then settles 300 ms so a late duplicate would still be
        // counted.
        AppHarness.settle(300);
        List<JSONObject> sessions = events("rules", "sessionDuration", 1);
        assertEquals(1, sessions.size());
        assertTrue(sessions.get(0).getLong("duration") >= 2100);
        List<JSONObject> downloads = events("rules", "issueDownloadCompleted", 1);
        assertEquals(1, downloads.size());
        assertTrue(downloads.get(0).getLong("duration") >= 50);
        List<String> reads = new ArrayList<>();
        for (JSONObject read : events("rules", "issueRead", 2)) {
            reads.add(read.getString("page") + read.optString("extra"));
        }
        assertTrue(reads.toString(), reads.contains("007shelf") && reads.contains("009") && !reads.contains("000") && !reads.contains("" + page));
        List<JSONObject> ads = events("rules", "advImpression", 1);
        assertEquals("1 ad1", ads.size() + " " + ads.get(0).getString("detail"));
    }
}
