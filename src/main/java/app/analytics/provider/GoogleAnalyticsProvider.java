/*
 * Reports reader analytics through calls into the com.google.android package, keeping the tracking
 * ID given at construction for session starts. Issue download and read starts, video and gallery
 * features, and ad loads, errors and clicks become events, and the two issue starts also pass a
 * path-style target string. Every event goes through trackEvent, which catches any failure so that
 * a caller never sees it. The callbacks with empty bodies send nothing.
 */
package app.analytics.provider;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.logging.AppLogger;
import com.ralsavia.reader.model.issue.PPIssue;

import junit.framework.Assert;

public class GoogleAnalyticsProvider extends AnalyticsProvider {

    /**
     * Never null, since the constructor asserts this; startSession is the only method that reads
     * it.
     */
    private final String trackingId;

    /**
     * A null trackingId fails at once with junit's AssertionFailedError, before the field is set.
     */
    public GoogleAnalyticsProvider(String trackingId) {
        super();
        Assert.assertNotNull(trackingId);
        this.trackingId = trackingId;
        Log.d("AcmeReader", "PPLegacyGoogleAnalyticsProvider - " + trackingId);
    }

    @Override
    public void startSession(Activity context) {
        com.google.android.a.a.h.a().a(trackingId, 30, context);
        com.google.android.a.a.h.a().a(180);
    }

    @Override
    public void endSession(Activity context) {
        com.google.android.a.a.h.a().d();
        com.google.android.a.a.h.a().b();
    }

    /**
     * Passes the app's package name, looked up through StringUtils with the reader context, as the
     * first argument, and always passes 1 as the last. Any exception, including a failed package
     * lookup, is logged and dropped, so tracking never throws to the caller.
     */
    @Override
    public void trackEvent(String eventName, String eventValue) {
        try {
            com.google.android.a.a.h.a().a(StringUtils.getPackageInfo((Context) ReaderApp.getReaderContext()).packageName,
                    eventName,
                    eventValue,
                    1);
            AppLogger.info("PPLegacyGoogleAnalyticsProvider.trackEvent - " + eventName + " tracked");
        } catch (Exception e1) {
            AppLogger.error("PPLegacyGoogleAnalyticsProvider.trackEvent - Exception tracking Google Event: " + e1.getMessage());
        }
    }

    @Override
    public void trackPurchase(String productId, String storeId, String productTitle, String productPrice, String quantity) {
        // not implemented
    }

    @Override
    public void trackTransactionFailed(String productId, String storeId) {
        // not implemented
    }

    @Override
    public void trackAction(String eventName, String eventValue) {
        // not implemented
    }

    @Override
    public void trackIssueDownloadStarted(PPIssue issue) {
        // Example: folio F1 and issue 42 give the event value F1/42 and the target
        // /download/F1/42. The event is sent before the target call.
        final String eventValue = String.format("%s/%s", issue.getFolioId(), issue.getIssueId());
        final String target = String.format("/download/%s", eventValue);
        trackEvent("download", eventValue);
        com.google.android.a.a.h.a().a(target);
        AppLogger.info("PPLegacyGoogleAnalyticsProvider.trackIssueDownloadStarted - " + target);
    }

    @Override
    public void trackIssueReadStarted(PPIssue issue, int page, String referrer) {
        // %03d pads the page to at least three digits. Folio F1, issue 42 and page 7 give
        // F1/42/007 and the target /read/F1/42/007. Pages above 999 keep all their digits. The
        // referrer is not used.
        final String eventValue = String.format("%s/%s/%03d", issue.getFolioId(), issue.getIssueId(), page);
        final String target = String.format("/read/%s", eventValue);
        trackEvent("read", eventValue);
        com.google.android.a.a.h.a().a(target);
        AppLogger.info("PPLegacyGoogleAnalyticsProvider.startRead - " + target);
    }

    @Override
    public void trackSocialShare(String type, String value, String detail) {
        // not implemented
    }

    @Override
    public void trackIssueRead(PPIssue issue, int page) {
        // not implemented
    }

    /**
     * Only the feature names video and gallery are sent, each as an event of that name carrying
     * detail. Any other name is ignored, and issue and extra are not read. featureName must not be
     * null, because equals is called on it.
     */
    @Override
    public void trackFeature(PPIssue issue, String featureName, String detail, String extra) {
        if (featureName.equals("video")) {
            trackEvent("video", detail);
        } else if (featureName.equals("gallery")) {
            trackEvent("gallery", detail);
        }
    }

    @Override
    public void trackPushToken(String token) {
        // not implemented
    }

    @Override
    public void trackIssueDownloadCompleted(PPIssue issue, int completionPercentage, String referrer) {
        // not implemented
    }

    @Override
    public void trackIssueDownloadCanceled(PPIssue issue, int completionPercentage, String referrer) {
        // not implemented
    }

    @Override
    public void trackIssueDownloadFailed(PPIssue issue, String value, String referrer) {
        // not implemented
    }

    /**
     * Ad loads, errors and clicks become the events ad, ad-error and ad-click, with the ad id as
     * the value. adUnit is not sent, and impressions are not tracked.
     */
    @Override
    public void trackAdLoad(String adUnit, String advId) {
        this.trackEvent("ad", advId);
    }

    @Override
    public void trackAdError(String adUnit, String adId) {
        this.trackEvent("ad-error", adId);
    }

    @Override
    public void trackAdImpression(String adUnit, String adId) {
        // Not used
    }

    @Override
    public void trackAdClick(String adUnit, String adId) {
        this.trackEvent("ad-click", adId);
    }

    @Override
    public void trackSocialInvite(String via, String requestId, String to) {
        // not implemented
    }

    @Override
    public void trackSocialLogin(String network, String userId, String platformUserInfo) {
        // not implemented
    }

    @Override
    public void trackArticleForward(String folioId, String issueId, int page, String publicationId, String publicationName, String detail) {
        // not implemented
    }

    @Override
    public void trackFeedItemView(String feedUrl, String itemId) {
        // not implemented
    }

    @Override
    public void trackFeedItemShare(String feedUrl, String itemId) {
        // not implemented
    }

    @Override
    public void trackHtml5Overlay(String folioId, String issueId, String detail) {
        // not implemented
    }

    @Override
    public void trackPdfSearch(String folioId, String issueId, String text) {
        // not implemented
    }

}
