/*
 * Logs the reason when the Amobee banner gets no ad.
 */
package com.ralsavia.reader.ads.amobee;

import android.util.Log;

import com.amobee.adsdk.AdManager;
import com.amobee.adsdk.AmobeeListener;

/**
 * Listener of the Amobee banner: a banner without an ad leaves the placeholder empty.
 */
public class AmobeeAdListener implements AmobeeListener {

    @Override
    public void onAdFailed(AdManager manager, String reason) {
        // Only logs the failure, so the banner's placeholder stays empty.
        Log.d("Ralsavia", "AmobeeAdListener.onAdFailed - " + reason);
    }
}
