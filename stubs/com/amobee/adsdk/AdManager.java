// Stand-in for the banner ad manager of the Amobee ad SDK (com.amobee.adsdk), which no registry
// serves. A plain stand-in: it keeps its settings but cannot fetch real ads, so every getAd()
// reports "no ad" to the listener on the main thread.
package com.amobee.adsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AdManager {

    private static AdManager instance;

    private final AdParameters parameters = new AdParameters();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String serverUrl;
    private boolean useInternalBrowser;
    private int refreshInterval;
    private AmobeeListener listener;

    private AdManager() {
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void setServerURL(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public AdParameters parameters() {
        return parameters;
    }

    public void setUseInternalBrowser() {
        this.useInternalBrowser = true;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public void setAmobeeListener(AmobeeListener listener) {
        this.listener = listener;
    }

    public void getAd() {
        Log.d("Amobee", "AdManager.getAd - server " + serverUrl + ", ad space " + parameters.getAdSpace()
                + ", refresh " + refreshInterval + ", internal browser " + useInternalBrowser + ": no ad");
        final AmobeeListener target = listener;
        if (target == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onAdFailed(AdManager.this, "no ad");
            }
        });
    }
}
