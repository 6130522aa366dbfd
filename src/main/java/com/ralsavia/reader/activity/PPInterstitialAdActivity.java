package com.ralsavia.reader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.amobee.adsdk.AmobeeInterstitial;
import com.ralsavia.paperlitcore.R;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.ads.amobee.InterstitialListener;
import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.util.ActivityTheme;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.ui.BrowserIconLoader;
import com.ralsavia.reader.view.PPAdView;

import junit.framework.Assert;

/**
 * Activity showing a full-page interstitial ad.
 */
public class PPInterstitialAdActivity extends Activity {

    /**
     * Loaded once per process from the configuration and shared by every launch; none of these
     * statics are re-read after configLoaded is set.
     */
    private static boolean configLoaded = false;
    private static String adUrl;
    private static long lastShownTime = 0;
    private static long refreshMillis = 0;
    private static int adWidth;
    private static int adHeight;
    private static boolean showCloseButton;
    BrowserIconLoader imageCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTheme.applyTheme(this);
        imageCache = ReaderApp.getInstance().getIconLoader();
        setContentView(R.layout.interstitial_activity);

        Intent intent = getIntent();
        String url = intent.getDataString();
        // Missing extras default to 300x250; the asserts below only reject zero or negative sizes
        // passed explicitly.
        int width = intent.getIntExtra("width", 300);
        int height = intent.getIntExtra("height", 250);

        Assert.assertNotNull("PPInterstitialAdActivity.onCreate - intent must contain url", url);
        Assert.assertTrue("PPInterstitialAdActivity.onCreate - intent must contain 'width' extra", width > 0);
        Assert.assertTrue("PPInterstitialAdActivity.onCreate - intent must contain 'height' extra", height > 0);

        Uri mUri = Uri.parse(url);
        // A "neomobile" scheme goes to the Amobee SDK; any other scheme is loaded as a web ad.
        if (mUri.getScheme().equals("neomobile")) {
            handleNeoMobileUri(mUri);
        } else {
            showAd(url, width, height);
        }
    }

    // show a web ad
    private void showAd(String url, int width, int height) {

        Log.d("Reader", "PPInterstitialAdActivity.onCreate - " + url + ", " + width + "x" + height);

        View container = findViewById(R.id.interstitial_container);
        Assert.assertNotNull(container);

        final ProgressBar spinner = findViewById(R.id.interstitial_spinner);
        // Ad dimensions arrive in density-independent units and are converted to pixels for the
        // container.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ReaderApp.toPixels(width),
                ReaderApp.toPixels(height));

        ImageView tempCloseButtonView = null;

        final View mainLayout = findViewById(R.id.interstitial_activity_main_layout);

        // close button listener
        final View.OnClickListener closeButtonlistener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PPInterstitialAdActivity.this.finish();
            }
        };

        // show the close button if it's set in the configuration file
        if (showCloseButton) {

            // When the icon can't be loaded the close button stays hidden and the container keeps
            // its default layout params.
            BitmapDrawable closeIcon = imageCache.getIcon("ui-browser-headerless-close-icon", -1);

            if (closeIcon != null) {
                int margin = ReaderApp.toPixels(25);

                // With a close button, the ad is aligned right with 25 dp top and side margins.
                params.gravity = Gravity.RIGHT;
                params.setMargins(margin, margin, margin, 0);

                final ImageView closeButtonView = findViewById(R.id.interstitial_button_close);
                closeButtonView.setImageDrawable(closeIcon);

                // The click listener is attached on a later main-thread turn rather than
                // immediately.
                mainLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        closeButtonView.setOnClickListener(closeButtonlistener);
                    }
                });

                // Handed to the ad view below; it stays null when no close button is shown.
                tempCloseButtonView = closeButtonView;
            }
        }

        container.setLayoutParams(params);

        final View background = (findViewById(R.id.interstitial_activity_background));
        // Tapping anywhere on the background outside the ad also finishes the activity.
        background.post(new Runnable() {
            @Override
            public void run() {
                background.setOnClickListener(closeButtonlistener);
            }
        });

        PPAdView adContainer = findViewById(R.id.interstitial_ad_view);
        adContainer.load(url, width, height, spinner, tempCloseButtonView);
    }

    private void handleNeoMobileUri(Uri uri) {

        View container = findViewById(R.id.interstitial_container);
        container.setBackgroundColor(Color.TRANSPARENT);

        String adSpace = uri.getQueryParameter("adSpace");

        // An empty or missing adSpace loads no interstitial, and the transparent container stays
        // on screen.
        if (!TextUtils.isEmpty(adSpace)) {
            AmobeeInterstitial interstitial = new AmobeeInterstitial();
            interstitial.setListener(new InterstitialListener(this));
            interstitial.getInterstitial(adSpace);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ReaderApp.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ReaderApp.onActivityPaused(this);
    }

    /**
     * Try to start an interstitial ad activity.
     * This static method reads the ad information from the configuration
     * on first use, checks whether the refresh timeout has elapsed and
     * whether the ad fits the screen.
     *
     * @param context   context used to start the ad activity
     * @param immediate true to ignore the refresh timeout
     * @return true if the activity is being started
     */
    public static boolean tryShowInterstitial(final Context context, boolean immediate) {

        Assert.assertNotNull(context);

        // Returns false unless the reader context reports a subscription; this check runs before
        // any configuration is read.
        if (!ReaderApp.getReaderContext().isSubscribed()) {
            return false;
        }

        // check if we have fetched information from the configuration file
        // before
        if (!configLoaded) {

            // load info from the configuration file
            AppConfig config = AppConfig.getInstance();
            Assert.assertNotNull(config);

            adUrl = config.getValue("advertising-interstitial-url");

            // no interstitial configured
            if (adUrl == null) {
                // configLoaded stays false here, so the configuration is read again on every call
                // until a URL appears.
                return false;
            }

            // the first ad waits for the refresh interval unless forced
            lastShownTime = System.currentTimeMillis();

            try {
                String refresh = StringUtils.getParam(adUrl, "refresh");
                // The refresh parameter is in seconds; for example, refresh=30 gives 30000 ms.
                refreshMillis = Integer.parseInt(refresh) * 1000;

                String width = StringUtils.getParam(adUrl, "width");
                String height = StringUtils.getParam(adUrl, "height");
                adWidth = Integer.parseInt(width);
                adHeight = Integer.parseInt(height);
            } catch (NumberFormatException e) {
                // A missing or non-numeric refresh, width or height shows no ad; configLoaded
                // stays false, as with no URL.
                return false;
            }

            // parse the close button parameter
            String buttonclose = StringUtils.getParam(adUrl, "closebutton");
            // Anything other than "false" (any case), including a missing parameter, shows the
            // close button.
            showCloseButton = (buttonclose == null || !buttonclose.equalsIgnoreCase("false"));

            configLoaded = true;
        }

        // if the ad is correctly set up for display
        if (adUrl != null && adWidth >= 1 && adHeight >= 1) {

            // and either the immediate flag is set, or the timeout has expired
            if (immediate || System.currentTimeMillis() > (lastShownTime + refreshMillis)) {

                // fetch the ad url
                final String targetUrl = StringUtils.normalizeUrl(adUrl);

                // check if the ad isn't too big for fullpage interstitials
                DisplayMetrics metrics = ReaderApp.getReaderContext().getDisplayMetrics();
                if (ReaderApp.toPixels(adWidth) > metrics.widthPixels || ReaderApp.toPixels(adHeight) > metrics.heightPixels) {
                    // An ad too large for the screen also restarts the timer, so the next attempt
                    // waits a full interval.
                    lastShownTime = System.currentTimeMillis();
                    return false;
                }

                // The subscription and URL checks repeat on a background thread, and the activity
                // is started on the main thread.
                new Thread() {
                    @Override
                    public void run() {

                        if (ReaderApp.getReaderContext().isSubscribed()
                                && (StringUtils.isValidUrl(targetUrl) || targetUrl
                                .startsWith("neomobile://"))) {

                            // start the activity on the main thread
                            ReaderApp.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(targetUrl),
                                            context,
                                            PPInterstitialAdActivity.class);
                                    intent.putExtra("width", adWidth);
                                    intent.putExtra("height", adHeight);
                                    intent.putExtra("buttonclose", showCloseButton);
                                    context.startActivity(intent);
                                }
                            });
                        }
                    }
                }.start();

                // set a new refresh timeout
                lastShownTime = System.currentTimeMillis();

                // True means a launch was attempted; the background checks can still stop the
                // activity from starting.
                return true;

            }
        }

        return false;
    }
}
