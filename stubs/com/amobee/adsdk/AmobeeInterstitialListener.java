// Stand-in for the interstitial listener type of the Amobee ad SDK (com.amobee.adsdk), which no
// registry serves. A plain stand-in: an interstitial either fails or is closed by the user.
package com.amobee.adsdk;

public interface AmobeeInterstitialListener {

    void onInterstitialFailed(AmobeeInterstitial interstitial, String reason);

    void onInterstitialClosed(AmobeeInterstitial interstitial);
}
