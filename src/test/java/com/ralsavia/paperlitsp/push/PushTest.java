/*
 * Robolectric tests for push registration and for turning received push messages into
 * notifications and analytics events. Registration is checked through the "Ralsavia" shared
 * preferences, the stub PushRoutes token and recorded push-registration requests. deliver mimics a
 * GCM message: it broadcasts RECEIVE, idles the main looper so the receiver starts
 * GcmIntentService, then runs that service on the started intent. The resulting notifications are
 * read back from the shadow NotificationManager.
 */
package com.ralsavia.paperlitsp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.stub.server.AnalyticsRoutes;
import com.ralsavia.stub.server.ContentServer;
import com.ralsavia.stub.server.PushRoutes;
import com.ralsavia.testing.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Polls until an analytics record in the "otdergi-analytics" stream for the event has fields
     * containing the value.
     */
    private static boolean tracked(String event, String value) throws Exception {
        return AppHarness.waitFor(() -> {
            for (JSONObject recorded : AnalyticsRoutes.recorded("otdergi-analytics", event)) {
                if (recorded.getJSONObject("fields").toString().contains(value)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void registrationStoresTheIdOnlyOnceTheServerAcceptsIt() throws Exception {
        ContentServer server = AppHarness.server();
        ReaderApp app = ReaderApp.getInstance();
        SharedPreferences prefs = app.getSharedPreferences("Ralsavia", Context.MODE_PRIVATE);
        SPPushHelperReceiver.startRegistration();
        // The id is stored only after the server accepts it. It equals the stub's token for this
        // device id, and a "pushtoken" event carries it prefixed with "android-".
        assertTrue(AppHarness.waitFor(() -> prefs.getString("registrationId", null) != null));
        String id = prefs.getString("registrationId", null);
        assertEquals(id, PushRoutes.token(StringUtils.getDeviceId(app)));
        assertTrue(tracked("pushtoken", "android-" + id));

        server.clearReceived();
        String path = "/projects/100/push-registrations";
        // With an id already stored, registration sends no request.
        SPPushHelperReceiver.startRegistration();
        AppHarness.settle(300);
        assertEquals(0, server.received(path).size());

        // After the id is cleared, a registration answered with a 500 sends one request and stores
        // nothing. The next attempt stores the same id again.
        PushRegistrationTask.clearRegistrationId(app);
        server.failNext(path, 500, 1);
        SPPushHelperReceiver.startRegistration();
        assertTrue(AppHarness.waitFor(() -> server.received(path).size() == 1));
        AppHarness.settle(300);
        assertNull(prefs.getString("registrationId", null));
        SPPushHelperReceiver.startRegistration();
        assertTrue(AppHarness.waitFor(() -> id.equals(prefs.getString("registrationId", null))));
    }

    private static void deliver(String key, String value) {
        ReaderApp app = ReaderApp.getInstance();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(key, value));
        // The receiver's handling is queued on the main looper. Idling it lets the receiver start
        // the intent service, whose intent is then taken and handled synchronously.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
    }

    @Test
    public void receivedMessagesShowNotifications() throws Exception {
        AppHarness.server();
        // Only the title/message payload, the publication payload and the plain message produce
        // notifications. A plain message is titled "Otdergi". "deleted_messages", malformed JSON
        // and a send_error produce none. Malformed JSON is tracked as a JSON error with its text,
        // "deleted_messages" is not, and the send error is tracked as "Send error".
        deliver("payload", "{\"title\":\"Hi\",\"message\":\"New issue\"}");
        deliver("payload", "{\"publicationId\":\"200\",\"issueId\":\"301\",\"publicationName\":\"Otdergi Monthly\",\"issueName\":\"October 2026\"}");
        deliver("message", "Hello");
        deliver("payload", "deleted_messages");
        deliver("payload", "{bad");
        deliver("message_type", "send_error");
        NotificationManager manager = (NotificationManager) ReaderApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            shown.add(notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        assertEquals("[Hi: New issue, Otdergi Monthly: October 2026, Otdergi: Hello]", shown.toString());
        assertTrue(tracked("push-service-json-error", "bad"));
        assertFalse(AnalyticsRoutes.recorded("otdergi-analytics", "push-service-json-error").toString().contains("deleted_messages"));
        assertTrue(tracked("push-service-error", "Send error"));
    }
}
