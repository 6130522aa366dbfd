/*
 * Shows an Amobee banner inside a RelativeLayout when the banner URL names an adSpace, and pauses
 * or resumes the SDK's refresh. showBanner stores the AdManager instance and the refresh interval,
 * and pauseBanner and resumeBanner reuse them, so those two expect showBanner to have run first.
 */
package com.ralsavia.reader.ads.amobee;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.amobee.adsdk.AdManager;
import com.amobee.adsdk.AmobeeAdPlaceholder;
import com.ralsavia.reader.advertising.AdBannerProvider;
import com.ralsavia.reader.advertising.BannerParams;

public class AmobeeAdBanner implements AdBannerProvider {

	private AdManager mAdManager;
	private int mRequestRefresh = 30;
	
	@Override
	public void showBanner(Activity activity, RelativeLayout containerView, String url, int bannerPosition, BannerParams params) {
		
		// Passes a fixed bannerPosition of 5 and uses params.getRefresh() as stopTimes.
		showBanner(activity, containerView, url, params.getWidth(), params.getHeight(), params.getPadding(), 5, 
				params.getRefresh(), params.getInterval(), params.getBackgroundColor(), params.getBackgroundVerticalPadding());  
		
	}
	
    @Override
    public void showBanner(Activity activity, RelativeLayout containerView, String url, int bannerWidth, int bannerHeight, int adContainerPadding,
    		int bannerPosition, int stopTimes, int reloadInterval, String backgroundColor, int amobeeBGVerticalPadding) {
    	
    	mAdManager = AdManager.getInstance(activity);
    	// stopTimes becomes the refresh interval that resumeBanner restores.
    	mRequestRefresh = stopTimes;
    	
    	Uri bannerUri = Uri.parse(url);
    	String adSpace = bannerUri.getQueryParameter("adSpace");
    	
    	// server URL: neomobile:// becomes http://, query and fragment are dropped
    	String serverUrl = url.replace("neomobile://", "http://").split("\\?")[0].split("#")[0];
		
		// Without an adSpace, nothing is configured and nothing is added to the container.
		if(!TextUtils.isEmpty(adSpace)) {
			
            mAdManager.setServerURL(serverUrl);
            mAdManager.parameters().setAdSpace(adSpace);
            
            mAdManager.setUseInternalBrowser();
            mAdManager.setRefreshInterval(mRequestRefresh);
            mAdManager.setAmobeeListener(new AmobeeAdListener());
            
            AmobeeAdPlaceholder amobeePlaceholder = new AmobeeAdPlaceholder(activity);

			RelativeLayout.LayoutParams placeholderParams = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        
	        // The placeholder sits at the bottom center, raised by adContainerPadding.
	        placeholderParams.addRule(
	        		RelativeLayout.ALIGN_PARENT_BOTTOM);
	        placeholderParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        placeholderParams.bottomMargin = adContainerPadding;
        
        amobeePlaceholder.setLayoutParams(placeholderParams);
        amobeePlaceholder.setBannerSize(bannerWidth, bannerHeight);
        containerView.addView(amobeePlaceholder);

		}
    }
    
    @Override
    public void pauseBanner(Activity activity) {
    	// An interval of 0 stops refreshing until resumeBanner restores the stored value and
    	// requests a new ad.
    	mAdManager.setRefreshInterval(0);
    }
    
    @Override
    public void resumeBanner(Activity activity) {
    	//restore ads request
    	mAdManager.setRefreshInterval(mRequestRefresh);
    	mAdManager.getAd();
    }
}
