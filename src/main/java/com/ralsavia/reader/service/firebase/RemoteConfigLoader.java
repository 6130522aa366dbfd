package com.ralsavia.reader.service.firebase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralsavia.reader.model.AppConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one key of the app's remote configuration and answers on the main thread. The remote
 * source is the app configuration for now, so the context is not needed. load reads once; start
 * answers now and again whenever the value changes, until stop.
 */
public class RemoteConfigLoader {

    private static final long REFRESH_INTERVAL_MS = 60000;

    private final String key;
    private final RemoteConfigCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Timer timer;
    private String lastValue;

    public RemoteConfigLoader(String key, Context context, RemoteConfigCallback callback) {
        this.key = key;
        this.callback = callback;
    }

    public void load() {
        deliver(readValue());
    }

    public synchronized void start() {
        if (timer != null) {
            return;
        }
        final String first = readValue();
        lastValue = first;
        deliver(first);

        // A daemon thread watches for changes, so nothing is queued on the main thread unless the
        // value changes.
        timer = new Timer("RemoteConfigLoader-" + key, true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String value = readValue();
                boolean changed;
                synchronized (RemoteConfigLoader.this) {
                    changed = value == null ? lastValue != null : !value.equals(lastValue);
                    if (changed) {
                        lastValue = value;
                    }
                }
                if (changed) {
                    deliver(value);
                }
            }
        }, REFRESH_INTERVAL_MS, REFRESH_INTERVAL_MS);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private String readValue() {
        return AppConfig.getInstance().getValue(key);
    }

    private void deliver(final String value) {
        mainHandler.post(new Runnable() {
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
        if (value == null || !value.trim().startsWith("{")) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(value);
            HashMap<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                map.put(name, json.get(name));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }
}
