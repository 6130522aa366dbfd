/*
 * Lets callers show an ad banner in a container and pause or resume it along with the activity.
 */
package com.ralsavia.reader.advertising;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * Shows an ad banner in a container and pauses/resumes it with the activity.
 */
public interface AdBannerProvider {

    void showBanner(Activity activity, RelativeLayout container, String url, int position, BannerParams params);

    /**
     * Same as the variant above, with each BannerParams setting passed as its own argument.
     */
    void showBanner(Activity activity, RelativeLayout container, String url, int width, int height, int padding,
                    int position, int refresh, int interval, String backgroundColor, int backgroundVerticalPadding);

    void pauseBanner(Activity activity);

    void resumeBanner(Activity activity);
}
