/*
 * Shows banners through one PPAdView kept at the bottom center of the container and found again by
 * its id on later calls; pausing and resuming do nothing here.
 */
package com.ralsavia.reader.ads.ppview;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralsavia.paperlitcore.R;
import com.ralsavia.reader.advertising.AdBannerProvider;
import com.ralsavia.reader.advertising.BannerParams;
import com.ralsavia.reader.view.PPAdView;

public class PPAdViewBanner implements AdBannerProvider {

	@Override
	public void showBanner(Activity activity, 
			RelativeLayout containerView, 
			String url, 
			int bannerPosition, 
			BannerParams params) {
		
		// Passes a fixed bannerPosition of 5 and uses params.getRefresh() as stopTimes, as
		// AmobeeAdBanner does.
		showBanner(activity, containerView, url, params.getWidth(), params.getHeight(), params.getPadding(), 5, 
				params.getRefresh(), params.getInterval(), params.getBackgroundColor(), params.getBackgroundVerticalPadding());
		
	}

	@Override
	public void showBanner(Activity activity, 
			RelativeLayout containerView,
			String url, 
			int bannerWidth, 
			int bannerHeight, 
			int adContainerPadding,
    		int bannerPosition, 
    		int stopTimes, 
    		int reloadInterval, 
    		String backgroundColor, 
    		int amobeeBGVerticalPadding) {

		// Reusing the view by id stops repeated calls from stacking views. A new view starts at
		// 1x1 and GONE, and loadBanner receives every size and timing value.
		PPAdView adView = containerView.findViewById(R.id.reader_ad_view);
		if (adView == null) {
			adView = new PPAdView(activity);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1, 1);
	        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			adView.setLayoutParams(layoutParams);
			adView.setClipChildren(true);
			adView.setClipToPadding(true);
			adView.setId(R.id.reader_ad_view);
			adView.setVisibility(View.GONE);
			containerView.addView(adView);
		}
		adView.loadBanner(url, bannerWidth, bannerHeight, adContainerPadding, bannerPosition, stopTimes, reloadInterval, backgroundColor, amobeeBGVerticalPadding);
	}

	/**
	 * Nothing is paused or resumed here.
	 */
	@Override
	public void pauseBanner(Activity activity) {
	}

	@Override
	public void resumeBanner(Activity activity) {
	}
}
