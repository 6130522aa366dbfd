package com.ralsavia.reader.advertising;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * An AdBannerProvider whose methods all do nothing. Callers can hold it where no banner should
 * appear without null checks.
 */
public class EmptyAdvertisingHandler implements AdBannerProvider {

   @Override
   public void showBanner(Activity a, RelativeLayout l, String id, int width, int height, int refresh, int interval, int padding, int backgroundVerticalPadding, String backgroundColor, int position) {
   }

   @Override
   public void showBanner(Activity a, RelativeLayout l, String id, int position, BannerParams params) {
   }

   @Override
   public void resumeBanner(Activity a) {
   }

   @Override
   public void pauseBanner(Activity a) {
   }
}
