/*
 * Implements AdBannerProvider with methods that all do nothing, so a caller can show, pause and
 * resume banners through it with no effect.
 */
package com.ralsavia.reader.advertising;

import android.app.Activity;
import android.widget.RelativeLayout;

public class EmptyAdvertisingHandler implements AdBannerProvider {

   /**
    * Both showBanner overloads, the one taking loose values and the one taking BannerParams,
    * ignore every argument.
    */
   @Override
   public void showBanner(Activity activity, RelativeLayout container, String url, int width, int height, int padding, int position, int refresh, int interval, String backgroundColor, int backgroundVerticalPadding) {
   }

   @Override
   public void showBanner(Activity activity, RelativeLayout container, String url, int position, BannerParams params) {
   }

   @Override
   public void resumeBanner(Activity activity) {
   }

   @Override
   public void pauseBanner(Activity activity) {
   }
}
