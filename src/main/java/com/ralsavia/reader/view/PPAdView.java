/*
 * Hosts ad pages in a JavaScript-enabled, transparent WebView filling this frame. Both entry
 * points install a fresh AdClient for the unit and URL, record a load through the app tracker and
 * make the frame visible. The banner path also resizes the frame and chains delayed reloads held
 * in reloadTask, which detaching from the window cancels. AdClient reports clicks, errors and
 * finished pages, and for interstitials swaps the spinner for the close button.
 */
package com.ralsavia.reader.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralsavia.reader.ReaderApp;

/**
 * A web ad: a WebView in a frame. loadBanner shows a banner and reloads it; load shows an
 * interstitial with its spinner and close button. Sizes are given in dp. Links tapped in the ad
 * open through ReaderApp.openLink. Loads, impressions (page finished), clicks and errors are
 * tracked under the ad's unit ("banner" or "interstitial") and URL.
 */
public class PPAdView extends FrameLayout {

    private final WebView webView;
    /**
     * The single pending reload. Each run posts the next, so it is kept to let a new banner or a
     * detach cancel the chain.
     */
    private Runnable reloadTask;

    public PPAdView(Context context) {
        this(context, null);
    }

    public PPAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the banner at width x height dp inside the given padding and reloads it every
     * reloadInterval seconds, stopTimes times at most. The position is given by the container's
     * layout rules.
     */
    public void loadBanner(final String url, int width, int height, int padding, int position,
                           int stopTimes, int reloadInterval, String backgroundColor, int backgroundVerticalPadding) {
        // Padding is converted once and applied on both sides of each axis, so it counts twice in
        // the frame size below.
        int horizontalPadding = ReaderApp.toPixels(padding);
        int verticalPadding = ReaderApp.toPixels(backgroundVerticalPadding);
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            // Example at density 2: a 320 dp wide banner with 8 dp padding gets 640 + 2 × 16 = 672
            // pixels. With no layout params yet (not added to a parent), the size is left as it
            // is.
            params.width = ReaderApp.toPixels(width) + 2 * horizontalPadding;
            params.height = ReaderApp.toPixels(height) + 2 * verticalPadding;
            setLayoutParams(params);
        }
        if (!TextUtils.isEmpty(backgroundColor)) {
            try {
                setBackgroundColor(Color.parseColor(backgroundColor));
            } catch (IllegalArgumentException e) {
                Log.w("Ralsavia", "PPAdView.loadBanner - bad background colour " + backgroundColor);
            }
        }

        // The banner client has no spinner or close button. Reloads keep this client, so each
        // reloaded page counts as another banner impression.
        webView.setWebViewClient(new AdClient(null, null, "banner", url));
        loadAd("banner", url);
        setVisibility(View.VISIBLE);
        // For example, stopTimes 3 and interval 30 reload after 30, 60 and 90 seconds, and then
        // stop.
        scheduleReload(url, stopTimes, reloadInterval);
    }

    /**
     * Shows an interstitial ad of width x height dp. The spinner turns into the close button (if
     * any) once the page has loaded.
     */
    public void load(String url, int width, int height, ProgressBar spinner, ImageView closeButton) {
        // These params size only the WebView inside the frame, and the frame's own layout is left
        // unchanged.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ReaderApp.toPixels(width),
                ReaderApp.toPixels(height));
        webView.setLayoutParams(params);
        // The spinner stays visible until AdClient.onPageFinished hides it.
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }
        webView.setWebViewClient(new AdClient(spinner, closeButton, "interstitial", url));
        loadAd("interstitial", url);
        setVisibility(View.VISIBLE);
    }

    private void loadAd(String adUnit, String url) {
        // The load is tracked before loading starts, so every load and reload counts once, even
        // when the page then fails.
        ReaderApp.getInstance().getTracker().trackAdLoad(adUnit, url);
        webView.loadUrl(url);
    }

    private void scheduleReload(final String url, final int timesLeft, final int intervalSeconds) {
        // Cancelling first keeps at most one reload chain per view when loadBanner is called
        // again.
        if (reloadTask != null) {
            removeCallbacks(reloadTask);
            reloadTask = null;
        }
        // A count or interval of 0 or less means no reload is scheduled.
        if (timesLeft <= 0 || intervalSeconds <= 0) {
            return;
        }
        reloadTask = new Runnable() {
            @Override
            public void run() {
                loadAd("banner", url);
                // Each run schedules the next with one reload fewer, and reaching 0 ends the
                // chain.
                scheduleReload(url, timesLeft - 1, intervalSeconds);
            }
        };
        // Multiplying by a long keeps the millisecond delay from overflowing int for large
        // intervals.
        postDelayed(reloadTask, intervalSeconds * 1000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping the pending reload here stops a view that has left the window from reloading
        // and tracking more loads.
        if (reloadTask != null) {
            removeCallbacks(reloadTask);
            reloadTask = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Bound to one unit and ad URL. spinner and closeButton are null for banners.
     */
    private static class AdClient extends WebViewClient {
        private final ProgressBar spinner;
        private final ImageView closeButton;
        private final String adUnit;
        private final String adUrl;

        AdClient(ProgressBar spinner, ImageView closeButton, String adUnit, String adUrl) {
            this.spinner = spinner;
            this.closeButton = closeButton;
            this.adUnit = adUnit;
            this.adUrl = adUrl;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The click is tracked against the ad's own URL, not the tapped link.
            ReaderApp.getInstance().getTracker().trackAdClick(adUnit, adUrl);
            ReaderApp.openLink(view.getContext(), url);
            // Returning true keeps the WebView on the ad page, and the link opens through
            // ReaderApp.openLink instead.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only the unit and ad URL are tracked. The error code, description and failing URL
            // are not recorded.
            ReaderApp.getInstance().getTracker().trackAdError(adUnit, adUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every finished page, so the close button shows only once the interstitial
            // has loaded.
            ReaderApp.getInstance().getTracker().trackAdImpression(adUnit, adUrl);
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }
            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
