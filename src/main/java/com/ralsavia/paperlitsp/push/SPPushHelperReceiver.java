package com.ralsavia.paperlitsp.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Class for helping with Google Cloud Messaging (GCM). Handles:
 * <p>
 * <ul>
 * <li> registration with GCM servers
 * <li> forwarding messages to the corresponding GcmIntentService
 * </ul>
 *
 */
public class SPPushHelperReceiver extends WakefulBroadcastReceiver {
  
  /**
   * Each call starts a new plain thread, because registering with GCM blocks on the network.
   */
  public static void startRegistration() {
    new Thread(new PushRegistrationTask()).start();
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {

    forwardToService(context, intent);
  }

  private void forwardToService(final Context context, final Intent intent) {
    // forward message to the generic intent service that handles all message types.
    // The generic intent service should do the actual handling of the message.
    startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class
        .getName())));
  }

}
