/*
 * Registers the device for push messages once and records the result. run exits early when push is
 * unavailable or a registration id is already stored. Otherwise it obtains a new id, sets it as
 * the analytics push token, and sends it to the server through the check-in service. Only when the
 * server accepts it is the id saved in the "Ralsavia" preferences, so a rejected or failed attempt
 * leaves nothing stored, and the next run tries again.
 */
package com.ralsavia.paperlitsp.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralsavia.android.otdergi.R;
import com.ralsavia.paperlitcore.api.DownloadTracker;
import com.ralsavia.paperlitsp.di.injector.FragmentInjector;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.tracking.Tracker;
import com.ralsavia.reader.util.StringUtils;

import java.util.concurrent.Callable;

import javax.inject.Inject;

public class PushRegistrationTask implements Runnable {

  /**
   * Both fields are set by FragmentInjector.inject in the constructor and must be set before run.
   */
  @Inject Tracker analytics;
  @Inject DownloadTracker checkInService;

  public PushRegistrationTask() {
    FragmentInjector.inject(this);
  }

  @Override
  public void run() {
    // The "Ralsavia" preferences file and the "registrationId" key must match saveRegistrationId
    // and clearRegistrationId, or the stored id is never found.
    SharedPreferences prefs = ReaderApp.getInstance().getSharedPreferences("Ralsavia", Context.MODE_PRIVATE);
    final Context context = ReaderApp.getInstance();
    // Exits with no logging when push is not available on this device.
    if (!StringUtils.isPushAvailable(context)) {
      return;
    }

    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

    // A stored id means registration has already succeeded, so later runs do nothing until
    // clearRegistrationId removes it.
    String registrationId = prefs.getString("registrationId", null);
    if (!TextUtils.isEmpty(registrationId)) {
      return;
    }
    String result;
    try {
      if (gcm == null) {
        gcm = GoogleCloudMessaging.getInstance(context);
      }
      // register is a blocking network call, which is why startRegistration runs this task on its
      // own thread.
      final String newRegistrationId = gcm.register(context.getString(R.string.sender_id_push_service));
      result = "Device registered, registration ID=" + newRegistrationId;
      // The save is deferred to a callback so that it happens only after the server has accepted
      // the id.
      handleRegistrationResult(context, newRegistrationId, null, new Callable<Void>() {
        @Override
        public Void call() {
          saveRegistrationId(context, newRegistrationId);
          return null;
        }
      });
    } catch (Exception ex) {
      // Any failure, including from registration or the callback, is tracked as a
      // push-service-error event, and nothing is saved.
      result = "Error :" + ex.getMessage();
      analytics.trackEvent("push-service-error", result);
    }
    Log.d("Ralsavia", "SPPushHelperReceiver.register - " + result);

  }

  private void handleRegistrationResult(Context context, String registrationId, String currRegistrationId,
      Callable<Void> callback) throws Exception {
    // From run, currRegistrationId is always null, so only this branch acts.
    if (registrationId != null) {
      Log.d("Ralsavia", "PushService.OnReceive: registrationId = " + registrationId);
      // The token is sent with a platform prefix, so id "abc" becomes "android-abc".
      analytics.setPushToken("android-" + registrationId);
      if (sendRegistrationIdToServer(context, registrationId)) {
        callback.call();
      }
    }
    if (currRegistrationId != null) {
      SharedPreferences.Editor editor = context.getSharedPreferences("Ralsavia", Context.MODE_PRIVATE).edit();
      editor.remove("registrationId");
      editor.apply();
    }
  }

  private static void saveRegistrationId(Context context, String registrationId) {
    SharedPreferences.Editor editor = context.getSharedPreferences("Ralsavia", Context.MODE_PRIVATE).edit();
    editor.putString("registrationId", registrationId);
    editor.apply();
  }

  /**
   * After this call the next run performs a fresh registration.
   */
  public static void clearRegistrationId(Context context) {
    SharedPreferences.Editor editor = context.getSharedPreferences("Ralsavia", Context.MODE_PRIVATE).edit();
    editor.remove("registrationId");
    editor.apply();

  }

  /**
   * Returns false when the check-in service rejects the token or throws; the exception is logged
   * and not rethrown.
   */
  private boolean sendRegistrationIdToServer(Context context, String registrationId) {
    // Send the registration ID to the server
    boolean status = false;
    try {
      Log.d("Ralsavia", "PushService.sendRegistrationIdToServer - sending registration ID " + registrationId
          + " to server ");
      status = checkInService.registerPushToken(context, registrationId);
    } catch (Exception ex) {
      Log.e("Ralsavia", "PushService.sendRegistrationIdToServer - exception while checking in: "
          + ex.getMessage(), ex);
    }
    return status;
  }

}
