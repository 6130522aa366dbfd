// Stand-in for the interstitial ad request of the Amobee ad SDK (com.amobee.adsdk), which no
// registry serves. A plain stand-in: it cannot show real ads, so getInterstitial reports "no ad"
// to the listener on the main thread.
package com.amobee.adsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AmobeeInterstitial {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AmobeeInterstitialListener listener;

    public void setListener(AmobeeInterstitialListener listener) {
        this.listener = listener;
    }

    public void getInterstitial(String adSpace) {
        Log.d("Amobee", "AmobeeInterstitial.getInterstitial - ad space " + adSpace + ": no ad");
        final AmobeeInterstitialListener target = listener;
        if (target == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onInterstitialFailed(AmobeeInterstitial.this, "no ad");
            }
        });
    }
}
