/*
 * Robolectric tests, run at the sw600dp qualifier, that launch TabbedActivity against the stub
 * server and change the issue list through local broadcasts, billing transactions, connectivity
 * changes and configuration keys. They assert on the texts visible in the window and on the
 * requests the server recorded. launch waits either for a given text or, when passed null, for a
 * dialog. send, billing and network each settle for a fixed time afterwards so that asynchronous
 * updates have landed before the next check. tearDown destroys the activity unless the test never
 * launched one or has already destroyed it.
 */
package com.ralsavia.paperlitsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.ralsavia.android.otdergi.R;
import com.ralsavia.paperlitsp.model.IssueModel;
import com.ralsavia.paperlitsp.presentation.view.activity.TabbedActivity;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.issue.IssueStatus;
import com.ralsavia.stub.server.ContentServer;
import com.ralsavia.testing.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class IssueListHandlersTest {

    private static final String ISSUES = "/projects/100/publications/200/issues";
    private ContentServer server;
    private JSONObject config;
    private Activity activity;
    private ActivityController<TabbedActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.server();
        server.clearReceived();
        config = ReaderApp.getInstance().getConfiguration().getJsonConfiguration();
    }

    @After
    public void tearDown() {
        // controller is null when launch never ran. The connectivity test destroys the activity
        // itself, so it is not destroyed twice.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Null means the test expects a dialog (no issues, or a load error) instead of a list, so this
     * waits for any dialog.
     */
    private void launch(String shown) throws Exception {
        controller = Robolectric.buildActivity(TabbedActivity.class).setup();
        activity = controller.get();
        if (shown != null) {
            shows(shown);
        } else {
            assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowDialog.getLatestDialog() != null;
                }
            }));
        }
    }

    private void shows(final String text) throws Exception {
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts().contains(text);
            }
        }));
    }

    private List<String> texts() {
        return AppHarness.texts(activity.getWindow().getDecorView());
    }

    /**
     * Sent with the activity's LocalBroadcastManager and followed by a 300 ms settle, so the
     * receivers have updated the list before the caller reads texts().
     */
    private void send(Intent intent) throws Exception {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        AppHarness.settle(300);
    }

    /**
     * Clicks the positive button (button1) of the latest dialog, but first asserts that the dialog
     * shows the expected text, so the click cannot go to some other dialog.
     */
    private static void press(String expected) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppHarness.texts(dialog.getWindow().getDecorView()).contains(expected));
        dialog.findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void emptyPublicationShowsNoIssuesAndDismissingFinishes() throws Exception {
        // Points the issues URL at publication 201, which the stub answers with no issues, leaving
        // {projectId} for the app to fill in. Confirming the "No issues found." dialog finishes
        // the activity.
        config.put("api-publications-url", ContentServer.BASE + "/projects/{projectId}/publications/201/issues");
        launch(null);
        press("No issues found.");
        AppHarness.settle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorShowsErrorAndRetryLoadsAgain() throws Exception {
        // A one-element array so the anonymous receiver can count the loadingError broadcasts.
        final int[] errors = {0};
        LocalBroadcastManager.getInstance(ReaderApp.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors[0]++;
            }
        }, new IntentFilter("SPApplication.loadingError"));
        // Only the first issues request fails. The app shows a toast and one loadingError
        // broadcast, and the Retry dialog loads again, so two issues requests are recorded.
        server.failNext(ISSUES, 500, 1);
        launch(null);
        assertEquals("Failing as asked", ShadowToast.getTextOfLatestToast());
        assertEquals(1, errors[0]);
        press("Retry");
        shows("December 2026");
        assertEquals(2, server.received(ISSUES).size());
    }

    @Test
    public void downloadedIssueIsMarkedAndReported() throws Exception {
        launch("December 2026");
        // The extra key "pubblicationId" is kept as spelled, since the receiver reads it under
        // that name.
        Intent preview = new Intent("com.ralsavia.archive.NEW_ISSUE_DOWNLOADED").putExtra("issueId", "302")
                .putExtra("pubblicationId", "200").putExtra("issuePreview", true);
        // A preview download changes nothing. The full download marks the issue and sends one
        // download report titled "November 2026", issue 302's title, without productId or
        // signature.
        send(preview);
        assertFalse(texts().contains("Downloaded"));
        send(new Intent(preview).putExtra("issuePreview", false));
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.received("/projects/100/download-reports").size() == 1;
            }
        }));
        JSONObject report = new JSONObject(server.received("/projects/100/download-reports").get(0).body);
        assertEquals("November 2026", report.getString("issueTitle"));
        assertFalse(report.has("productId") || report.has("signature"));
        // The "Downloaded" label is the text directly after the issue's title.
        assertEquals(texts().indexOf("November 2026") + 1, texts().indexOf("Downloaded"));
    }

    /**
     * Builds ARCHIVED IssueModels with only the id and publication id set, and broadcasts them as
     * the deleted-archive list.
     */
    private void deleteArchived(String... ids) throws Exception {
        ArrayList<IssueModel> deleted = new ArrayList<>();
        for (String id : ids) {
            deleted.add(new IssueModel(id, "200", null, null, IssueStatus.ARCHIVED));
        }
        send(new Intent("com.ralsavia.archive.ISSUE_ARCHIVED_DELETED")
                .putParcelableArrayListExtra("com.ralsavia.archive.ISSUE_ARCHIVED_DELETED_LIST", deleted));
    }

    /**
     * Sets the paid flag and replaces the billing transactions with one entry, then settles so the
     * list refilters.
     */
    private void billing(boolean paid, String transaction) throws Exception {
        config.put("business-model-paid", paid);
        ReaderApp.getInstance().getBillingService().setTransactions(Collections.<Object>singletonList(transaction));
        AppHarness.settle(300);
    }

    @Test
    public void archivedDeletedIssuesLeaveTheListPurchasesRefilterItAndResetReloadsIt() throws Exception {
        launch("December 2026");
        // Deleting 302 removes November 2026. Under the paid model a "monthly" transaction leaves
        // it hidden and a "302" transaction brings it back. Under the unpaid model it is shown
        // again. Resetting transactions reloads the list, so it reappears.
        deleteArchived("302");
        assertFalse(texts().contains("November 2026"));
        assertTrue(texts().contains("October 2026") && texts().contains("December 2026"));
        billing(true, "monthly");
        assertFalse(texts().contains("November 2026"));
        billing(true, "302");
        assertTrue(texts().contains("November 2026"));
        deleteArchived("302");
        billing(false, "monthly");
        assertTrue(texts().contains("November 2026"));
        deleteArchived("302");
        ReaderApp.getInstance().getBillingService().resetTransactions();
        shows("November 2026");
    }

    @Test
    public void recreatedListViewShowsTheIssuesAgain() throws Exception {
        launch("December 2026");
        // Detaching and reattaching the content fragment rebuilds its view, which must show the
        // issues again.
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.tabbed_activity_content);
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
        shows("December 2026");
    }

    /**
     * Sets the active network to connected Wi-Fi, or to none, broadcasts CONNECTIVITY_ACTION and
     * settles 500 ms.
     */
    private void network(boolean connected) throws Exception {
        ConnectivityManager manager = (ConnectivityManager) ReaderApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        ReaderApp.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.settle(500);
    }

    /**
     * Counts the analytics requests whose body holds a "retry" event.
     */
    private int retries() {
        int count = 0;
        for (ContentServer.Request request : server.received("/analytics/events")) {
            count += request.body.contains("\"event\":\"retry\"") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void connectionUpdatesTheArchiveOnceAndDisconnectionTracksRetries() throws Exception {
        launch("December 2026");
        // The first connection sets ARCHIVED_ISSUES_UPDATED and fetches /archive/list. After
        // clearing, a second connection records no /archive request, so the archive is updated
        // once.
        network(true);
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("ARCHIVED_ISSUES_UPDATED", false));
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.received("/archive/list").isEmpty();
            }
        }));
        AppHarness.settle(1000);
        server.clearReceived();
        network(true);
        AppHarness.settle(1000);
        assertTrue(server.received("/archive").isEmpty());
        // A disconnection records no retry until transactions have been reset and the model is
        // paid. After that it records one. Once the activity is destroyed, another disconnection
        // leaves the count at 1.
        network(false);
        assertEquals(0, retries());
        ReaderApp.getInstance().getBillingService().resetTransactions();
        AppHarness.settle(1000);
        config.put("business-model-paid", true);
        network(false);
        assertEquals(1, retries());
        controller.destroy();
        network(false);
        assertEquals(1, retries());
    }
}
