// Stand-in for com.google.android.a.a.h, the obfuscated tracker class of the legacy Google
// Analytics v1 library, which no registry serves. A plain stand-in keeping the obfuscated names
// the app calls: hits are kept in memory and dispatched to the log.
package com.google.android.a.a;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class h {

    private static h instance;

    private final List<String> hits = new ArrayList<String>();
    private String accountId;
    private int dispatchPeriod;

    private h() {
    }

    /** The tracker singleton. */
    public static synchronized h a() {
        if (instance == null) {
            instance = new h();
        }
        return instance;
    }

    /** Starts a session for the account, with the dispatch period in seconds. */
    public synchronized void a(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
        this.dispatchPeriod = dispatchPeriod;
    }

    /** Sets the dispatch period in seconds. */
    public synchronized void a(int dispatchPeriod) {
        this.dispatchPeriod = dispatchPeriod;
    }

    /** Keeps an event hit. */
    public synchronized void a(String category, String action, String label, int value) {
        hits.add("event " + category + "/" + action + "/" + label + "/" + value);
    }

    /** Keeps a page view hit. */
    public synchronized void a(String page) {
        hits.add("pageview " + page);
    }

    /** Dispatches the kept hits. */
    public synchronized boolean d() {
        for (String hit : hits) {
            Log.i("GoogleAnalytics", accountId + " (dispatch period " + dispatchPeriod + " s): " + hit);
        }
        hits.clear();
        return true;
    }

    /** Stops the session. */
    public synchronized void b() {
        accountId = null;
    }
}
