// Stand-in for the ad request parameters of the Amobee ad SDK (com.amobee.adsdk), which no registry
// serves. A plain stand-in holding the ad space.
package com.amobee.adsdk;

public class AdParameters {

    private String adSpace;

    public void setAdSpace(String adSpace) {
        this.adSpace = adSpace;
    }

    String getAdSpace() {
        return adSpace;
    }
}
