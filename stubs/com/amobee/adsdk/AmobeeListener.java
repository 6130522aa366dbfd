// Stand-in for the banner listener type of the Amobee ad SDK (com.amobee.adsdk), which no registry
// serves. A plain stand-in holding only what the stand-in AdManager reports.
package com.amobee.adsdk;

public interface AmobeeListener {

    void onAdFailed(AdManager manager, String reason);
}
