/*
 * Checks PPInterstitialAdActivity against the local server on two levels. The first is the static
 * tryShowInterstitial gate, which starts the ad screen only for a subscriber whose configured ad
 * fits the screen. The second is the screen itself: it loads the ad URL in a WebView, turns tapped
 * links into view intents, records an advClick analytics event, and finishes on its close button
 * or its background.
 */
package com.ralsavia.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralsavia.paperlitcore.R;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.stub.server.AnalyticsRoutes;
import com.ralsavia.testing.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /**
     * The query asks for a 300 by 250 ad with a close button; the served page echoes that size as
     * CSS.
     */
    private static final String AD = "http://localhost:8089/ads/interstitial?refresh=300&width=300&height=250&closebutton=true";

    @Test
    public void showsTheConfiguredInterstitialToSubscribersOnly() throws Exception {
        AppHarness.server();
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Before subscribe() the gate refuses; afterwards it starts the screen, yet a call with
        // false right after returns false.
        assertFalse(PPInterstitialAdActivity.tryShowInterstitial(host, true));
        subscribe();
        assertTrue(PPInterstitialAdActivity.tryShowInterstitial(host, true));
        assertTrue(AppHarness.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertFalse(PPInterstitialAdActivity.tryShowInterstitial(host, false));

        Activity ad = start(intent);
        WebView web = (WebView) ((FrameLayout) ad.findViewById(R.id.interstitial_ad_view)).getChildAt(0);
        assertEquals(AD, shadowOf(web).getLastLoadedUrl());
        assertTrue(new Scanner(new URL(AD).openStream()).useDelimiter("\\A").next().contains("width:300px;height:250px"));
        // Tapping a link in the ad starts a view intent for that link and logs an advClick event
        // whose detail is the ad URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8089/covers/301.png");
        assertEquals("http://localhost:8089/covers/301.png", shadowOf(ad).getNextStartedActivity().getDataString());
        assertTrue(AppHarness.waitFor(() -> {
            for (JSONObject event : AnalyticsRoutes.recorded("otdergi-analytics", "advClick")) {
                if (AD.equals(event.getJSONObject("fields").optString("detail"))) {
                    return true;
                }
            }
            return false;
        }));
        ImageView close = (ImageView) ad.findViewById(R.id.interstitial_button_close);
        assertNotNull(close.getDrawable());
        close.performClick();
        assertTrue(ad.isFinishing());
        // A fresh screen from the same intent checks the second way out, a click on the
        // background.
        ad = start(intent);
        ad.findViewById(R.id.interstitial_activity_background).performClick();
        assertTrue(ad.isFinishing());

        // Keeps the configured URL so the finally block can put it back for later tests.
        String url = AppHarness.config("advertising-interstitial-url", null);
        // configLoaded is a static flag; after clearing it through reflection, the gate refuses
        // both the configured URL and one without the refresh parameter.
        Field loaded = PPInterstitialAdActivity.class.getDeclaredField("configLoaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        try {
            assertFalse(PPInterstitialAdActivity.tryShowInterstitial(host, true));
            AppHarness.config("advertising-interstitial-url", AD.replace("refresh=300&", ""));
            assertFalse(PPInterstitialAdActivity.tryShowInterstitial(host, true));
        } finally {
            AppHarness.config("advertising-interstitial-url", url);
        }
    }

    @Test
    @Config(qualifiers = "w240dp-h400dp")
    public void anInterstitialTooLargeForTheScreenIsNotShown() throws Exception {
        // At 240 by 400 dp the screen is narrower than the 300 wide ad, so even a subscriber is
        // refused.
        subscribe();
        assertFalse(PPInterstitialAdActivity.tryShowInterstitial(Robolectric.buildActivity(Activity.class).setup().get(), true));
    }

    @Test
    public void anAmobeeInterstitialFinishesWhenItHasNoAd() throws Exception {
        // A link with an adSpace parameter finishes the screen here, while one without it leaves
        // the screen open.
        assertTrue(start(new Intent(Intent.ACTION_VIEW, Uri.parse("neomobile://ads.example/interstitial?adSpace=42"))).isFinishing());
        assertFalse(start(new Intent(Intent.ACTION_VIEW, Uri.parse("neomobile://ads.example/interstitial"))).isFinishing());
    }

    private static void subscribe() throws Exception {
        // Turns on the subscription business model and gives the billing service one transaction,
        // which the gate needs before it shows anything.
        ReaderApp.getInstance().getConfiguration().getJsonConfiguration().put("business-model-subscription", true);
        ReaderApp.getInstance().getBillingService().setTransactions(Collections.<Object>singletonList("GPA.1001"));
    }

    private static Activity start(Intent intent) {
        Activity ad = Robolectric.buildActivity(PPInterstitialAdActivity.class, intent).setup().get();
        // Runs the main looper's queued work so posted view setup and WebView loads are done
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }
}
