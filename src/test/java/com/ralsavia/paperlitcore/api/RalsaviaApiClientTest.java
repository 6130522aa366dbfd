/*
 * Robolectric tests that drive RalsaviaApiClient against the stub ContentServer from AppHarness.
 * Each test checks what the client returns and what the server recorded: request bodies, query
 * parameters and Authorization headers. One Calls instance serves as every callback type and
 * appends a short string per outcome to events, so a test can assert the exact order of successes
 * and errors. setUp clears the server's record so counts and bodies belong to the current test.
 * Some tests remove configuration keys or change SessionRoutes state partway through to exercise
 * the missing-URL and expiry paths.
 */
package com.ralsavia.paperlitcore.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.ralsavia.paperlitcore.domain.AccountManager;
import com.ralsavia.paperlitcore.domain.PurchaseDetails;
import com.ralsavia.paperlitcore.domain.errors.ApiError;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.ContentLoader;
import com.ralsavia.stub.server.ContentServer;
import com.ralsavia.stub.server.SessionRoutes;
import com.ralsavia.testing.AppHarness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class RalsaviaApiClientTest {

    /**
     * Sent as the login and SSO email, and then searched for in recorded request bodies to show
     * that credentials went out.
     */
    private static final String EMAIL = "reader@example.com";
    /**
     * Path prefix of the project-scoped routes, which the server records under these full paths.
     */
    private static final String P = "/projects/100";
    /**
     * Gallery and image callbacks are awaited with waitFor on this list's size, so they can land
     * from another thread; the synchronized wrapper keeps those appends and the test's reads
     * consistent.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final Calls calls = new Calls();
    private ContentServer server;
    private ReaderApp app;
    private RalsaviaApiClient client;

    @Before
    public void setUp() throws Exception {
        // The server is fetched from AppHarness and cleared here, so received() and last() see
        // only requests made by the current test.
        server = AppHarness.server();
        server.clearReceived();
        app = ReaderApp.getInstance();
        client = app.getApiClient();
    }

    /**
     * Returns the body of the most recent request to the path; with no request recorded, get(-1)
     * throws IndexOutOfBoundsException.
     */
    private String last(String path) {
        List<ContentServer.Request> requests = server.received(path);
        return requests.get(requests.size() - 1).body;
    }

    /**
     * Credentials body for the SSO calls; the stub accepts "reading" and rejects other passwords.
     */
    private JSONObject reader(String password) throws Exception {
        return new JSONObject().put("email", EMAIL).put("password", password);
    }

    @Test
    public void loginKeepsCredentialsOnSuccessOnly() throws Exception {
        // A failed login must not store credentials: the next profile fetch sends the literal body
        // "NULL" to /auth.
        client.login(EMAIL, "wrong", "otdergi", calls);
        client.getUserProfile(true);
        assertEquals("NULL", last("/auth"));
        client.login(EMAIL, "reading", "otdergi", calls);
        client.checkSession(calls);
        assertTrue(client.getUserProfile(true).toString().contains(EMAIL));
        client.logout();
        client.checkSession(calls);
        // One entry per callback, in order: the failed login, the successful login, checkSession
        // while logged in, and checkSession after logout, which reports an error with a null
        // message.
        assertEquals(Arrays.asList("error:Invalid Credentials", "ok", "ok", "error:null"), events);
        // Logout is sent with the session's bearer token.
        assertTrue(server.received("/auth/logout").get(0).authorization.startsWith("Bearer "));
        // After logout the profile fetch still posts the email to /auth, so logout did not drop
        // the credentials stored by the successful login.
        client.getUserProfile(true);
        assertTrue(last("/auth").contains(EMAIL));
    }

    @Test
    public void expiredSessionIsRetriedOnceOnly() throws Exception {
        // With a stale token the client still returns a profile (the anonymous one), and the first
        // profile request carried that stale token.
        client.forceAuthToken("stale");
        assertTrue(client.getUserProfile(true).toString().contains("anonymous"));
        assertEquals("Bearer stale", server.received(P + "/profile").get(0).authorization);
        // A zero lifetime makes every newly issued token expire at once, so the retry also fails
        // and SESSION_EXPIRED reaches the caller. The finally block restores the static value for
        // later tests.
        SessionRoutes.tokenLifetime = 0;
        client.forceAuthToken("stale");
        try {
            client.getUserProfile(true);
            fail();
        } catch (ApiException e) {
            assertEquals(ApiErrorCode.SESSION_EXPIRED, e.getErrorCode());
        } finally {
            SessionRoutes.tokenLifetime = 3600;
        }
        // Four profile requests across the two calls, consistent with each call sending the
        // original request plus exactly one retry and never looping.
        assertEquals(4, server.received(P + "/profile").size());
    }

    @Test
    public void ssoLoginSyncAndLogout() throws Exception {
        // The account is cleared first so that the first syncSso reports "Null account".
        AccountManager.getInstance(app).clearAccount();
        client.syncSso(app, calls);
        client.ssoLogin(app, reader("bad"), calls);
        client.ssoLogin(app, reader("reading"), calls);
        client.syncSso(app, calls);
        // Only the next logout request gets a 500. The second ssoLogout succeeds and reports the
        // account still as R1/sso, and the syncSso after it gets a 400.
        server.failNext(P + "/sso/accounts/R1/logout", 500, 1);
        client.ssoLogout(app, calls);
        client.ssoLogout(app, calls);
        client.syncSso(app, calls);
        // A legacy ANDROID_ID and the legacy-device-sync flag make the first sync-login send
        // legacyDeviceIds as "legacy-7,", with a trailing comma. It reports R1 without /sso. The
        // second sync-login omits the parameter and reports no account ("none").
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "legacy-7");
        app.getConfiguration().getJsonConfiguration().put("legacy-device-sync-enabled", true);
        client.syncSsoLogin(app, calls);
        client.syncSsoLogin(app, calls);
        assertEquals(Arrays.asList("error:Null account", "error: Unauthorized", "R1/sso", "R1/sso", "error:Error: 500: Internal Server Error",
                "R1/sso", "error:Error: 400: Bad Request", "R1", "none"), events);
        List<ContentServer.Request> syncs = server.received(P + "/sso/sync-login");
        assertEquals("legacy-7,", syncs.get(0).query.get("legacyDeviceIds"));
        assertNull(syncs.get(1).query.get("legacyDeviceIds"));
    }

    /** A WebView whose pages finish loading, as on a device. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Runs the successful page-load client callbacks before the base shadow records the URL,
         * so code that waits for a page to finish goes on, as it would on a device.
         */
        @Implementation
        protected void loadUrl(String url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    @Test
    @Config(shadows = LoadingWebView.class)
    public void invalidRalsaviaIdClearsAPlainAccountAndSignsAnSsoOneInThroughTheSsoPage() throws Exception {
        // A plain account whose ralsaviaId the server rejects is cleared and getPurchases returns
        // "{}". An SSO account with the same id is kept and instead opens a dialog with a WebView
        // for signing in again.
        AccountManager account = AccountManager.getInstance(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        account.parse(new JSONObject("{\"purchaseDetails\":{\"ralsaviaId\":\"gone\"}}"));
        assertEquals("{}", client.getPurchases(activity, 0).toString());
        assertNull(account.getPurchaseDetails());
        account.parse(new JSONObject("{\"purchaseDetails\":{\"ralsaviaId\":\"gone\",\"sso\":true}}"));
        client.getPurchases(activity, 0);
        assertEquals("gone", account.getPurchaseDetails().getRalsaviaId());
        // The dialog is posted to the main looper, so the looper is idled before searching the
        // latest dialog's views.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = AppHarness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
        String page = shadowOf(web).getLastLoadedUrl();
        // The URL loaded into the WebView is fetched directly to check that it is a login form
        // with a password field.
        assertTrue(new Scanner(new URL(page).openStream()).useDelimiter("\\A").next().contains("name=\"password\""));
        // The form is submitted as a GET. The Location header of the response is the URL the page
        // would go to next, and that URL is handed to the dialog's WebViewClient as if the WebView
        // were navigating there.
        String submitted = new URL(page + "?email=" + Uri.encode(EMAIL) + "&password=reading").openConnection().getHeaderField("Location");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, submitted);
        // Sign-in completes asynchronously; the account ends up with the server's id R1.
        assertTrue(AppHarness.waitFor(() -> "R1".equals(account.getPurchaseDetails().getRalsaviaId())));
    }

    @Test
    public void catalogue() throws Exception {
        assertTrue(client.getProject("101").toString().contains("Otdergi Archive"));
        assertTrue(client.getProjectsPage(0).toString().contains("\"totalItems\":2"));
        assertEquals(3, client.getPublication("200").getIssues().size());
        // Issue lists are requested with status=published.
        assertEquals("published", server.received(P + "/publications/200/issues").get(0).query.get("status"));
        assertEquals("November 2026", client.getIssue("200", "302", true).getIssues().get(0).getTitle());
        assertEquals(3, client.getAllIssueItems("303", 1, true).size());
        // The two search words are matched against issues: 303 (December 2026) is found and 302
        // (November 2026) is not.
        String found = client.searchIssues(200, "2026 december").toString();
        assertTrue(found.contains("303") && !found.contains("302"));
        assertEquals(1, client.searchCatalog("november 2026", false).getContent().getEntries().size());
        // Page 1 of issue 302 is fetched in the background by one of the calls above, so this
        // polls until that request is recorded.
        assertTrue(AppHarness.waitFor(() -> !server.received(P + "/publications/200/issues/302/pages/1").isEmpty()));
        assertTrue(client.getChannel(1, true).toString().contains("December 2026"));
        assertTrue(client.getStoreOffers(0).toString().contains("otdergi.monthly.sub"));
    }

    @Test
    public void purchasesAreKeptAndReported() throws Exception {
        AccountManager.getInstance(app).clearAccount();
        try {
            // With no account, redeemCoupon throws an ApiException with the message "Null account"
            // and does not return.
            client.redeemCoupon(app, "WELCOME");
            fail();
        } catch (ApiException e) {
            assertEquals("Null account", e.getMessage());
        }
        client.ssoLogin(app, reader("reading"), calls);
        assertTrue(client.getPurchaseByStoreTransaction(app, "GPA.1001", "302").toString().contains("302"));
        assertTrue(client.redeemCoupon(app, "WELCOME").toString().contains("301"));
        assertTrue(client.getPurchasesByDevice(app, 0).toString().contains("GPA.1001"));
        assertTrue(client.getPurchases(null, 0).toString().contains("WELCOME"));
        assertTrue(client.getStorePurchases(new JSONObject(), 0).toString().contains("GPA.1001"));
        assertTrue(client.checkAccount(EMAIL, "2026-10-01"));
        // Two reports are attempted, but the report URL key is removed after the first, so the
        // second sends nothing and the server records exactly one report.
        for (int i = 0; i < 2; i++) {
            client.reportPurchase(app, "200", "302", "GPA.1001", EMAIL, "reader");
            app.getConfiguration().getJsonConfiguration().remove("api-purchase-report-url");
        }
        assertEquals(1, server.received(P + "/purchase-reports").size());
        assertTrue(last(P + "/purchase-reports").contains("GPA.1001"));
    }

    @Test
    public void supportMessageCarriesTheDeviceDetails() throws Exception {
        client.sendSupportMessage("ann@example.com", "Ann", "Help", "Pages stay blank");
        // The support body is JSON whose "details" field is itself a JSON string, parsed again
        // here to find deviceId.
        JSONObject message = new JSONObject(last(P + "/support"));
        assertEquals("Pages stay blank", message.get("body"));
        assertTrue(new JSONObject(message.getString("details")).has("deviceId"));
    }

    @Test
    public void galleryAndPageImagesAnswerOnceEach() throws Exception {
        // Gallery "none" still calls onGalleryLoaded, with null url and title, which gives
        // "null|null".
        client.loadGallery("12", calls);
        client.loadGallery("none", calls);
        assertTrue(AppHarness.waitFor(() -> events.size() == 2));
        // Six image outcomes in total: page 1 of 301 loads; issue 999, a page answered with a 500,
        // and a call made after api-page-image-url is removed each give one imageError. Each call
        // answers exactly once, and isLoading is false at the end.
        client.loadPageImage("301", "200", 1, calls);
        client.loadPageImage("999", "200", 1, calls);
        server.failNext(P + "/publications/200/issues/301/pages/2", 500, 1);
        client.loadPageImage("301", "200", 2, calls);
        assertTrue(AppHarness.waitFor(() -> events.size() == 5));
        app.getConfiguration().getJsonConfiguration().remove("api-page-image-url");
        client.loadPageImage("301", "200", 1, calls);
        assertTrue(AppHarness.waitFor(() -> events.size() == 6));
        assertTrue(events.containsAll(Arrays.asList("http://localhost:8089/pubsgallery-post.php?id=12|Autumn covers", "null|null", "image")));
        assertEquals(3, Collections.frequency(events, "imageError"));
        assertFalse(client.isLoading());
    }

    @Test
    public void finishedDownloadIsTracked() throws Exception {
        // A finished download is reported with the issue title in the body.
        client.track(app, "200", "302", "November 2026", null, null);
        assertTrue(last(P + "/download-reports").contains("November 2026"));
    }

    /**
     * Implements four callback interfaces with overloads told apart by parameter type. Each
     * outcome becomes one string in events: "ok", "error:" plus a message, an account summary,
     * "url|title", "image" or "imageError".
     */
    private class Calls implements DownloadTracker.LoginCallback, DownloadTracker.ResultCallback,
            ContentLoader.GalleryCallback, ContentLoader.PageImageCallback {
        public void onSuccess() {
            events.add("ok");
        }

        public void onError(ApiError error) {
            events.add("error:" + error.getMessage());
        }

        /**
         * Summarizes the account as its ralsaviaId, with "/sso" appended for SSO accounts, or
         * "none" when it has no purchase details.
         */
        public void onSuccess(AccountManager account) {
            PurchaseDetails details = account.getPurchaseDetails();
            events.add(details == null ? "none" : details.getRalsaviaId() + (details.isSsoAccount() ? "/sso" : ""));
        }

        public void onError(String reason) {
            events.add("error:" + reason);
        }

        public void onGalleryLoaded(String url, String title) {
            events.add(url + "|" + title);
        }

        public void onImageLoaded(Bitmap bitmap) {
            events.add("image");
        }

        public void onImageError() {
            events.add("imageError");
        }
    }
}
