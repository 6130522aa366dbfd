/*
 * Tests the JavaScript bridge of a WebView as a page would use it. A mini web-view activity is
 * opened on a stub content server page, and JsBridge.exec is called with a command, JSON arguments
 * and a unique callback name. The bridge answers by evaluating "callback(ok, result)" JavaScript,
 * which answer() waits for and parses into a JSONArray. The checks cover caching, cached lookups,
 * page URLs, opening links, the archive, issue download, panel state, settings and tracking
 * commands, including the error answers for bad arguments.
 */
package com.ralsavia.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.activity.PPBrowserActivity;
import com.ralsavia.reader.activity.PPMiniWebViewActivity;
import com.ralsavia.reader.bridge.JsBridge;
import com.ralsavia.reader.fragment.article.detail.ArticleFragment;
import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.model.ArticleLink;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.stub.server.ContentServer;
import com.ralsavia.testing.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

/** Calls the bridge of a WebFragment's WebView as a page would, and reads what the page was answered. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    private static final String PAGE = ContentServer.BASE + "/covers/301.png";
    /**
     * Shared across tests, so every callback name is unique and an old answer is never mistaken
     * for a new one.
     */
    private static int calls;
    private ContentServer server;
    private FragmentActivity activity;
    private WebView web;

    @Before
    public void openPage() throws Exception {
        server = AppHarness.server();
        // Clears the server's request log so that each test counts only its own requests.
        server.clearReceived();
        activity = Robolectric.buildActivity(PPMiniWebViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE))).setup().get();
        // The activity's first WebView is the one whose bridge the page would call.
        web = AppHarness.find(activity.findViewById(android.R.id.content), WebView.class).get(0);
    }

    @Test
    public void cacheUrlCachesTheSignedUrlWithItsAging() throws Exception {
        // An aging of "3600" caches the file, answering true and the local path.
        JSONArray answer = call(web, "CacheUrl", "[\"/covers/301.png\",\"3600\"]");
        assertTrue(answer.getBoolean(0));
        File file = new File(answer.getString(1));
        assertEquals(server.data("covers/301.png").length(), file.length());
        List<ContentServer.Request> requests = server.received("/covers/301.png");
        // The request carries the same signature StringUtils.createSignature produces for that
        // path.
        assertEquals(Uri.parse(StringUtils.createSignature("/covers/301.png")).getQueryParameter("signature"),
                requests.get(0).query.get("signature"));

        // An aging of "never" answers the cached file with no new request, so the count stays at
        // 1.
        assertEquals(file.getPath(), call(web, "CacheUrl", "[\"/covers/301.png\",\"never\"]").getString(1));
        assertEquals(1, server.received("/covers/301.png").size());
        // With no aging argument, the URL is fetched again and the count rises to 2.
        call(web, "CacheUrl", "[\"/covers/301.png\"]");
        assertEquals(2, server.received("/covers/301.png").size());

        // One 500 failure makes the bridge answer false with a message starting "Error: 500". An
        // empty argument list answers "Wrong Parameters".
        server.failNext("/covers/302.png", 500, 1);
        answer = call(web, "CacheUrl", "[\"/covers/302.png\"]");
        assertFalse(answer.getBoolean(0));
        assertTrue(answer.getString(1), answer.getString(1).startsWith("Error: 500"));
        assertEquals("[false,\"Wrong Parameters\"]", call(web, "CacheUrl", "[]").toString());
    }

    @Test
    public void webViewCachedUrlWaitsForAdvReady() throws Exception {
        // exec, not call, because the answer is held back. The 300 ms settle checks that nothing
        // is fetched before AdvReady.
        String waiting = exec(web, "WebViewCachedUrl", "[\"/covers/303.png\",\"60\"]");
        AppHarness.settle(300);
        assertTrue(server.received("/covers/303.png").isEmpty());
        exec(web, "AdvReady", "[]");
        // answer sees only the last evaluated script, so the cached-URL answer must be evaluated
        // after AdvReady's own answer.
        assertTrue(answer(web, waiting).getString(1).endsWith(".png"));
        assertTrue(ReaderApp.getInstance().getAdvertising().isReady());
        // A second AdvReady still answers true with an empty result.
        assertEquals("[true,\"\"]", call(web, "AdvReady", "[]").toString());
        assertEquals("[false,\"Json Exception\"]", call(web, "WebViewCachedUrl", "[]").toString());
    }

    @Test
    public void cachedFilesAreFoundByKey() throws Exception {
        // HasKey answers the strings "true" or "false", not JSON booleans.
        assertEquals("[true,\"false\"]", call(web, "HasKey", "[\"bridge-cover\"]").toString());
        File file = new File(call(web, "GetCachedFile", "[\"bridge-cover\",\"/covers/302.png\"]").getString(1));
        // GetCachedFile stores the download under the key as its file name.
        assertEquals("bridge-cover", file.getName());
        assertEquals(server.data("covers/302.png").length(), file.length());
        assertEquals("[true,\"true\"]", call(web, "HasKey", "[\"bridge-cover\"]").toString());
        assertEquals("[false,\"Invalid Arguments\"]", call(web, "HasKey", "[]").toString());
    }

    @Test
    public void cachedPageUrlPointsAtTheCachedPageImage() throws Exception {
        String url = call(web, "GetCachedPageUrl", "[\"200\",\"301\",\"2\",\"768\",\"1024\"]").getString(1);
        // The answer is a file URI. Page "2" is served from pages/page-2.png, while a page of
        // "two" is rejected.
        assertEquals(server.data("pages/page-2.png").length(), new File(Uri.parse(url).getPath()).length());
        assertEquals("[false,\"Wrong parameters\"]", call(web, "GetCachedPageUrl", "[\"200\",\"301\",\"two\",\"768\",\"1024\"]").toString());
    }

    @Test
    public void openOpensTheLinkInTheBrowser() throws Exception {
        assertEquals("[true,\"\"]", call(web, "Open", "[\"" + PAGE + "\"]").toString());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Open starts the browser activity with the link as its intent data.
        assertEquals(PPBrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PAGE, intent.getDataString());
    }

    @Test
    public void archivedIssuesAnswerTheArchiveGroupedByPublication() throws Exception {
        assertEquals("[true,[]]", call(web, "GetArchivedIssues", "[]").toString());
        for (String name : new String[] {"otdergi-2026-10", "otdergi-2026-11"}) {
            // Puts two archive entries for this device through the configured command URL, as the
            // server would see them.
            new URL(AppConfig.getInstance().getCommandUrl("remote-archive-url-put") + "?deviceId="
                    + StringUtils.getDeviceId(activity) + "&name=" + name + "&date=" + name).openStream().close();
        }
        JSONArray publications = call(web, "GetArchivedIssues", "[]").getJSONArray(1);
        // Both issues fall under one publication and keep the order in which they were put.
        assertEquals(1, publications.length());
        JSONArray issues = publications.getJSONObject(0).getJSONArray("issues");
        assertEquals("otdergi-2026-10", issues.getJSONObject(0).getString("issueName"));
        assertEquals("otdergi-2026-11", issues.getJSONObject(1).getString("issueName"));
    }

    @Test
    public void downloadIssueFetchesTheIssueAndAnswersOnceItIsLoaded() throws Exception {
        assertEquals("[true,\"\"]", call(web, "DownloadIssue", "[\"200\",\"303\"]").toString());
        assertEquals("December 2026", ReaderApp.getInstance().getCurrentIssue().getTitle());
        // The issue file is requested exactly once, and the issue becomes current before the
        // answer is checked.
        assertEquals(1, server.received("/issues/otdergi-2026-12/file").size());
    }

    @Test
    public void newsstandPanelAnswersTheStateWithThePanelIndexOfAnArticle() throws Exception {
        JSONObject state = call(web, "GetNewsstandPanel", "[]").getJSONObject(1);
        assertEquals(activity.getPackageName(), state.getString("bundleId"));
        // Outside an article, the state has the bundle id but no panel index.
        assertFalse(state.has("newsstandPanelIndex"));
        ArticleFragment article = ArticleFragment.newInstance(new ArticleLink(PAGE), 2, false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, article).commitNow();
        // The article fragment created with index 2 answers the string "3", one more than the
        // index given.
        assertEquals("3", call((WebView) article.getView(), "GetNewsstandPanel", "[]").getJSONObject(1).getString("newsstandPanelIndex"));
    }

    @Test
    public void trackingCommandsReachTheAppsTracker() throws Exception {
        call(web, "SaveSetting", "[\"font\",\"large\"]");
        // SaveSetting writes into a private SharedPreferences file. Without a value, it answers
        // false.
        assertEquals("large", activity.getSharedPreferences("RalsaviaSettings", Context.MODE_PRIVATE).getString("font", null));
        assertFalse(call(web, "SaveSetting", "[\"font\"]").getBoolean(0));
        call(web, "TrackAction", "[\"share\",{\"n\":1}]");
        call(web, "TrackState", "[\"issue\",\"301\"]");
        call(web, "Analytics", "[\"analytics-open-thumbnails\",\"200\",\"301\"]");
        // Polls until the three tracking commands have posted their events to the server.
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.received("/analytics/events").size() == 3;
            }
        }));
        List<ContentServer.Request> events = server.received("/analytics/events");
        // The object argument's values are sent as strings: {"n":1} becomes {"n":"1"}.
        assertEquals("{\"n\":\"1\"}", events.get(0).json().getJSONObject("fields").getString("detail"));
        assertEquals("issue/301", events.get(1).json().getJSONObject("fields").getString("screen"));
        // The "analytics-" prefix is stripped, and the publication, issue and "thumbnails" are
        // appended with slashes.
        assertEquals("open-thumbnails/200/301/thumbnails", events.get(2).json().getJSONObject("fields").getString("screen"));
    }

    private static String exec(WebView web, String command, String args) {
        // Calls the registered bridge object directly, as page JavaScript would, and returns the
        // callback name to wait on.
        String callback = "answer" + (++calls);
        ((JsBridge) shadowOf(web).getJavascriptInterface(JsBridge.NAME)).exec(command, args, callback);
        return callback;
    }

    private static JSONArray call(WebView web, String command, String args) throws Exception {
        return answer(web, exec(web, command, args));
    }

    /** The arguments the page's callback was called with. */
    private static JSONArray answer(final WebView web, final String callback) throws Exception {
        assertTrue(callback, AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the latest evaluated script is a call to this callback.
                return String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(callback + "(");
            }
        }));
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // Keeps only the text between "callback(" and the last two characters. For example,
        // answer3(true,"x"); yields [true,"x"].
        return new JSONArray("[" + script.substring(callback.length() + 1, script.length() - 2) + "]");
    }
}
