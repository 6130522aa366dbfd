/*
 * Sends every tracking call to a list of analytics providers that the constructor builds once from
 * AppConfig, so the set never changes afterwards. The platform provider comes first and the Google
 * provider second, and every call reaches them in that order. The class also stores string
 * settings in private preferences and resolves category ids through string resources.
 */
package com.ralsavia.reader.tracking;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.model.issue.PPIssue;

import app.analytics.provider.AnalyticsProvider;
import app.analytics.provider.GoogleAnalyticsProvider;
import app.analytics.provider.PlatformAnalyticsProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's tracking facade. It forwards each call to the analytics providers the configuration
 * names: always the platform provider, and the Google provider when a tracking id is configured.
 */
public class Tracker {

    private static final String SETTINGS = "RalsaviaSettings";

    private final Context context;
    private final List<AnalyticsProvider> providers = new ArrayList<AnalyticsProvider>();

    public Tracker(Context context) {
        this.context = context;
        AppConfig config = AppConfig.getInstance();
        // Added even when the configuration has no account id.
        providers.add(new PlatformAnalyticsProvider(config.getValue("analytics-account-id")));
        String trackingId = config.getValue("analytics-tracking-id");
        // A null or empty tracking id leaves out the Google provider.
        if (!TextUtils.isEmpty(trackingId)) {
            providers.add(new GoogleAnalyticsProvider(trackingId));
        }
    }

    public void startSession(Activity activity) {
        for (AnalyticsProvider provider : providers) {
            provider.startSession(activity);
        }
    }

    public void endSession(Activity activity) {
        for (AnalyticsProvider provider : providers) {
            provider.endSession(activity);
        }
    }

    public void trackAction(String action, String detail) {
        for (AnalyticsProvider provider : providers) {
            provider.trackAction(action, detail);
        }
    }

    /**
     * A state is tracked as a screen view named "state/detail", or "state" without a detail.
     */
    public void trackState(String state, String detail) {
        String screenName = TextUtils.isEmpty(detail) ? state : state + "/" + detail;
        for (AnalyticsProvider provider : providers) {
            provider.trackScreenView(screenName);
        }
    }

    public void trackEvent(String eventName, String eventValue) {
        for (AnalyticsProvider provider : providers) {
            provider.trackEvent(eventName, eventValue);
        }
    }

    public void trackView(String viewName, String detail) {
        // A view is sent as an event named after the view, with the detail as its value.
        trackEvent(viewName, detail);
    }

    /**
     * Tracks the view as a feature of the issue; without a current issue it is a plain view.
     */
    public void trackIssueView(PPIssue issue, String viewName, String detail, String extra) {
        if (issue == null) {
            // Without an issue, the extra argument is dropped.
            trackView(viewName, detail);
            return;
        }
        for (AnalyticsProvider provider : providers) {
            provider.trackFeature(issue, viewName, detail, extra);
        }
    }

    public void trackAdLoad(String adUnit, String adId) {
        for (AnalyticsProvider provider : providers) {
            provider.trackAdLoad(adUnit, adId);
        }
    }

    public void trackAdImpression(String adUnit, String adId) {
        for (AnalyticsProvider provider : providers) {
            provider.trackAdImpression(adUnit, adId);
        }
    }

    public void trackAdClick(String adUnit, String adId) {
        for (AnalyticsProvider provider : providers) {
            provider.trackAdClick(adUnit, adId);
        }
    }

    public void trackAdError(String adUnit, String adId) {
        for (AnalyticsProvider provider : providers) {
            provider.trackAdError(adUnit, adId);
        }
    }

    public void setPushToken(String token) {
        for (AnalyticsProvider provider : providers) {
            // The token is passed to each provider and is not stored here.
            provider.trackPushToken(token);
        }
    }

    public void saveSetting(String key, String value) {
        // Saving the same key again overwrites it. apply updates the stored values in memory at
        // once and writes them to disk later.
        context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * The id of a category is the string resource named after it with "-" as "_" and an "_id"
     * suffix, e.g. "analytics-open-thumbnails" gives R.string.analytics_open_thumbnails_id. A
     * category without such a resource is its own id.
     */
    public String getCategoryId(String category) {
        String name = category.replace('-', '_') + "_id";
        // getIdentifier returns 0 when no resource matches, which selects the category itself. The
        // lookup is by name at run time, so every call searches the resources again.
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : category;
    }
}
