/*
 * Reacts to connectivity broadcasts by asking the app whether it is online and setting offline
 * mode to the opposite. It logs the state each time.
 */
package com.ralsavia.reader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.ralsavia.reader.ReaderApp;

/**
 * App-wide receiver: tells the app whether it is offline whenever the network connection changes.
 */
public class AppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ReaderApp app = ReaderApp.getInstance();
            boolean online = app.isOnline();
            Log.i("Ralsavia", "AppReceiver.onReceive - online: " + online);
            app.setOfflineMode(!online);
        }
    }
}
