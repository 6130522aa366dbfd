// Stand-in for the banner placeholder view of the Amobee ad SDK (com.amobee.adsdk), which no
// registry serves. A plain stand-in: an empty view that reserves the banner size (in dp).
package com.amobee.adsdk;

import android.content.Context;
import android.view.View;

public class AmobeeAdPlaceholder extends View {

    private int bannerWidth;
    private int bannerHeight;

    public AmobeeAdPlaceholder(Context context) {
        super(context);
    }

    public void setBannerSize(int width, int height) {
        this.bannerWidth = width;
        this.bannerHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(bannerWidth * density), widthMeasureSpec),
                resolveSize(Math.round(bannerHeight * density), heightMeasureSpec));
    }
}
