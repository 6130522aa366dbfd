/*
 * Lazily created singleton that turns connectivity broadcasts into listener calls. start registers
 * one receiver on the application context, and each broadcast runs notifyListeners, which asks
 * ConnectivityManager for the active network and calls every listener's onConnected or
 * onDisconnected. lastType carries the last connected type across broadcasts, so a disconnect
 * names the network that was lost. Listeners added after start hear nothing until the next
 * broadcast arrives.
 */
package com.ralsavia.paperlitsp.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralsavia.reader.util.logging.AppLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide watcher of CONNECTIVITY_ACTION broadcasts. After start, every listener hears about each
 * change; the sticky broadcast delivers the current state right after registration.
 */
public final class ConnectivityMonitor {

    private static final String NO_NETWORK = "NONE";

    private static ConnectivityMonitor instance;

    /**
     * Copy-on-write so that a listener may add or remove listeners inside its callback without
     * disturbing the loop in notifyListeners. There is no duplicate check, so a listener added
     * twice is called twice per change.
     */
    private final List<ConnectivityListener> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    /**
     * Updated only on connect and never reset on disconnect; e.g. after WIFI drops, onDisconnected
     * receives "WIFI".
     */
    private String lastType = NO_NETWORK;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            notifyListeners(context);
        }
    };

    private ConnectivityMonitor() {
    }

    public static synchronized ConnectivityMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectivityMonitor();
        }
        return instance;
    }

    public void addListener(final ConnectivityListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(final ConnectivityListener listener) {
        listeners.remove(listener);
    }

    /**
     * Registers the receiver once per application context. Later calls do nothing.
     */
    public synchronized void start(final Context context) {
        // Compares against the application context, so start(activity) followed by start(service)
        // of the same app registers only once; a null context is ignored.
        if (context != null && this.context != context.getApplicationContext()) {
            this.context = context.getApplicationContext();
            this.context.registerReceiver(receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void notifyListeners(final Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network, so listeners get onDisconnected.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        if (network != null && network.isConnected()) {
            lastType = network.getTypeName();
            AppLogger.log("Connected: " + lastType);
            for (ConnectivityListener listener : listeners) {
                listener.onConnected(lastType);
            }
        } else {
            AppLogger.log("Disconnected from " + lastType);
            for (ConnectivityListener listener : listeners) {
                listener.onDisconnected(lastType);
            }
        }
    }
}
