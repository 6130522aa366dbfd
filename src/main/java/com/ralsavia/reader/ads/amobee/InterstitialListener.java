/*
 * Closes the hosting activity once the Amobee interstitial has been shown and closed or has failed
 * to load, so the user is never left on an empty screen.
 */
package com.ralsavia.reader.ads.amobee;

import android.app.Activity;
import android.util.Log;

import com.amobee.adsdk.AmobeeInterstitial;
import com.amobee.adsdk.AmobeeInterstitialListener;

/**
 * Finishes the interstitial activity when the Amobee interstitial closes or fails.
 */
public class InterstitialListener implements AmobeeInterstitialListener {

    private final Activity activity;

    public InterstitialListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onInterstitialFailed(AmobeeInterstitial interstitial, String reason) {
        Log.d("Ralsavia", "InterstitialListener.onInterstitialFailed - " + reason);
        // After a failure there is nothing to show, so the activity is finished straight after the
        // reason is logged.
        activity.finish();
    }

    @Override
    public void onInterstitialClosed(AmobeeInterstitial interstitial) {
        activity.finish();
    }
}
