/*
 * Handles each push intent forwarded by SPPushHelperReceiver on the IntentService worker thread.
 * It reads the message type, reports send errors to analytics, and turns regular messages into
 * notifications through the app's PushNotifier. handlePayload accepts a JSON payload with either a
 * title and message or four publication and issue keys, and otherwise falls back to a plain
 * "message" extra titled with the app name. After the type handling, onHandleIntent releases the
 * receiver's wake lock through completeWakefulIntent.
 */
package com.ralsavia.paperlitsp.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralsavia.paperlitsp.di.injector.FragmentInjector;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.ReaderContext;
import com.ralsavia.reader.tracking.Tracker;
import com.ralsavia.reader.util.PushNotifier;
import com.ralsavia.reader.util.StringUtils;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This {@link IntentService} does the actual handling of the GCM message. {@link
 * SPPushHelperReceiver} (a {@link android.support.v4.content.WakefulBroadcastReceiver}) holds a partial wake lock for this service
 * while the service does its work. When the service is finished, it calls {@code completeWakefulIntent()}
 * to release the wake lock.
 *
 */
public class GcmIntentService extends IntentService {

  /**
   * Set during construction and used to report send errors and malformed JSON payloads.
   */
  @Inject Tracker analytics;

  public GcmIntentService() {
    super("GcmIntentService");
    // Injection runs in the constructor, so analytics is set before any intent is handled.
    FragmentInjector.inject(this);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    // The message type decides the branch below; types other than the two checked are dropped
    // without any action.
    String messageType = gcm.getMessageType(intent);

    if (!extras.isEmpty()) { // has effect of unparcelling Bundle
      /*
       * Filter messages based on message type; any other message type is ignored.
       */
      if ("send_error".equals(messageType)) {
        // The whole extras bundle is sent to analytics as the error detail.
        String error = "Send error: " + extras.toString();
        analytics.trackEvent("push-service-error", error);
      } else if ("gcm".equals(messageType)) {
        // Post notification of received message.
        handlePayload(this, intent);
      }
    }

    // Releases the wake lock taken by the receiver when it started this service; it is also
    // reached when the extras are empty or the type is ignored.
    SPPushHelperReceiver.completeWakefulIntent(intent);
  }

  /**
   * Shows at most one notification per intent and does nothing for payloads that StringUtils
   * treats as ignored.
   */
  private void handlePayload(final Context context, final Intent intent) {
    final ReaderContext readerContext = ReaderApp.getInstance();

    String message;
    String title;

    String payload = intent.getStringExtra("payload");
    if (!StringUtils.isIgnoredPayload(payload)) {
      if (!TextUtils.isEmpty(payload)) {
        try {
          JSONObject json = new JSONObject(payload);
          Log.d("Ralsavia", "PushService.OnReceive - jsonArray payload = " + json);
          PushNotifier notifier = readerContext.getPushNotifier();
          // Title and message take precedence. For example, {"title":"A","message":"B"} shows a
          // notification titled A with text B, even if issue keys are also present.
          if (json.has("title") && json.has("message")) {
            title = json.getString("title");
            message = json.getString("message");
            Log.d("Ralsavia", "PushService.OnReceive - title: " + title + ", message: " + message);
            notifier.showNotification(context, title, message);
          } else if (json.has("publicationId") && json.has("issueId")
              && json.has("publicationName") && json.has("issueName")) {
            String publicationId = json.getString("publicationId");
            String publicationName = json.getString("publicationName");
            String issueId = json.getString("issueId");
            String issueName = json.getString("issueName");
            Log.d("Ralsavia", "PushService.OnReceive - publicationId: " + publicationId + ", issueId: " + issueId
                    + ", issueName: " + issueName + ", publicationName: " + publicationName);
            notifier.showNotification(context, publicationName, issueName);
          }
        } catch (JSONException e) {
          // Malformed JSON is tracked and logged, and no notification is shown.
          analytics.trackEvent("push-service-json-error", e.getMessage());
          Log.e("Ralsavia", "PushService.onReceive - exception : " + e.getMessage(), e);
        }
      } else {
        // With no payload, the plain "message" extra is used with the app name as title; an empty
        // message shows nothing.
        message = intent.getStringExtra("message");
        title = ReaderApp.getInstance().getAppName();
        if (!TextUtils.isEmpty(message)) {
          readerContext.getPushNotifier().showNotification(context, title, message);
        }
      }
    }
  }

}
