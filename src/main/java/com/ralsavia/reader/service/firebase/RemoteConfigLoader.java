/*
 * Fetches one remote configuration key over HTTP. When the request fails or does not return 200,
 * it falls back to the local AppConfig value for that key, and it posts the result to the callback
 * on the main thread. load runs a single fetch on a new thread. start schedules a daemon timer
 * that fetches at once and then every minute; it posts the first result and later only changes.
 * stop cancels the timer, after which start can run again.
 */
package com.ralsavia.reader.service.firebase;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.util.StringUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one key of the app's remote configuration ("remote-config-url"/key, off the main thread;
 * the app configuration's value when the source has none) and answers on the main thread. load
 * reads once; start answers now and again whenever the value changes, until stop.
 */
public class RemoteConfigLoader {

    /**
     * One minute between the timer's fetches.
     */
    private static final long REFRESH_INTERVAL_MS = 60000;

    private final String key;
    private final RemoteConfigCallback callback;
    private Timer timer;
    /**
     * The last value the timer delivered. Only the timer task writes it, under the loader's lock;
     * load never updates it.
     */
    private String lastValue;

    public RemoteConfigLoader(String key, Context context, RemoteConfigCallback callback) {
        this.key = key;
        this.callback = callback;
    }

    public void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                deliver(readValue());
            }
        }).start();
    }

    public synchronized void start() {
        // A second call to start keeps the running timer, so one loader never polls with two
        // threads.
        if (timer != null) {
            return;
        }
        // A daemon thread reads the value now and every interval; the main thread hears only of
        // changes.
        timer = new Timer("RemoteConfigLoader-" + key, true);
        timer.schedule(new TimerTask() {
            // A per-task flag that makes the first fetch always deliver, even when it returns null
            // and lastValue is still null.
            private boolean delivered;

            @Override
            public void run() {
                String value = readValue();
                boolean changed;
                synchronized (RemoteConfigLoader.this) {
                    // A null-aware comparison. For example, a last value of "a" followed by null
                    // is a change, and null followed by null is not. A changed value is stored
                    // before delivery, so the next tick compares against it.
                    changed = !delivered || (value == null ? lastValue != null : !value.equals(lastValue));
                    delivered = true;
                    if (changed) {
                        lastValue = value;
                    }
                }
                // Delivery runs outside the lock because it only posts to the main thread.
                if (changed) {
                    deliver(value);
                }
            }
        }, 0, REFRESH_INTERVAL_MS);
    }

    public synchronized void stop() {
        if (timer != null) {
            // Cancelling stops future ticks, but a value already posted to the main thread still
            // reaches the callback.
            timer.cancel();
            timer = null;
        }
    }

    private String readValue() {
        try {
            // The URL is the configured base, a slash, and the URL-encoded key. For example, the
            // key "a b" becomes ".../a%20b".
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    AppConfig.getInstance().getValue("remote-config-url") + "/" + Uri.encode(key)).openConnection();
            try {
                // Any status other than 200 falls through to the local value. A body without
                // "value" throws, and that error is logged and falls back the same way.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return new JSONObject(StringUtils.readString(connection.getInputStream(), "UTF-8"))
                            .getString("value");
                }
            } finally {
                // Disconnects on both the successful return and the fallback path.
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w("Ralsavia", "RemoteConfigLoader.readValue - " + key + ": " + e);
        }
        // The local fallback may be null. In that case deliver skips onValue and calls
        // onConfigLoaded with null.
        return AppConfig.getInstance().getValue(key);
    }

    private void deliver(final String value) {
        ReaderApp.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (value != null) {
                    callback.onValue(value);
                }
                callback.onConfigLoaded(toMap(value));
            }
        });
    }

    private static HashMap<String, Object> toMap(String value) {
        // Only text that starts with a brace after trimming is parsed as an object. For example,
        // "42" or "[1]" yields null.
        if (value == null || !value.trim().startsWith("{")) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(value);
            HashMap<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                // Values are copied one level deep, so nested objects and arrays stay as
                // JSONObject and JSONArray.
                map.put(name, json.get(name));
            }
            return map;
        } catch (JSONException e) {
            // Malformed JSON yields null, so the callback cannot tell it apart from a value that
            // is not an object.
            return null;
        }
    }
}
