/*
 * Parses banner settings from a parameter string into plain int and String fields, read through
 * getters. Width, height and refresh are parsed unconditionally, while interval, padding,
 * background colour and vertical padding fall back to defaults when their lookup returns null.
 * hasNoSize flags a banner with zero width or height.
 */
package com.ralsavia.reader.advertising;

import android.util.Log;

import com.ralsavia.reader.util.StringUtils;

public class BannerParams {
    private int width = 0;
    private int height = 0;
    private int refresh = 0;
    private int interval = 0;
    private int padding = 0;
    private int backgroundVerticalPadding = 0;
    private String backgroundColor = "";

    /**
     * A missing or non-numeric width, height or refresh makes parseInt throw; the catch logs it
     * and every later field keeps its initializer. Example: width=300, height=250 and no refresh
     * give 300 and 250, but padding stays 0 rather than the default 5.
     */
    public BannerParams(String bannerURLParams) {
        try {
            width = Integer.parseInt(StringUtils.getParameter(bannerURLParams,
                    "width"));

            height = Integer.parseInt(StringUtils.getParameter(bannerURLParams,
                    "height"));

            refresh = Integer.parseInt(StringUtils.getParameter(bannerURLParams,
                    "refresh"));

            interval = StringUtils.getParameter(bannerURLParams,
                    "interval") == null ? 0
                    : Integer.parseInt(StringUtils.getParameter(bannerURLParams,
                    "interval"));

            padding = StringUtils.getParameter(bannerURLParams, "padding") == null ? 5
                    : Integer.parseInt(StringUtils.getParameter(bannerURLParams,
                    "padding"));

            // A present value gets a leading hash, so "ff0000" becomes "#ff0000"; absent stays "".
            backgroundColor = StringUtils.getParameter(bannerURLParams,
                    "backgroundcolor") == null ? "" : String.format("#%s",
                    StringUtils.getParameter(
                            bannerURLParams, "backgroundcolor"));

            backgroundVerticalPadding = StringUtils.getParameter(bannerURLParams,
                    "backgroundverticalpadding") == null ? 0 :
                    Integer.parseInt(StringUtils.getParameter(bannerURLParams,
                            "backgroundverticalpadding"));

        } catch (Exception e) {
            Log.e("Ralsavia",
                    "PPPdfReaderActivity.setupAdvertising() - error in banner url params: ",
                    e);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRefresh() {
        return refresh;
    }

    public int getInterval() {
        return interval;
    }

    public int getPadding() {
        return padding;
    }

    public int getBackgroundVerticalPadding() {
        return backgroundVerticalPadding;
    }


    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Also true when parsing failed before width or height was set, since both start at 0.
     */
    public boolean hasNoSize() {
        return width == 0 || 0 == height;
    }

}
