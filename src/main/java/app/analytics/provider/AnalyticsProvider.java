/*
 * Defines the events an analytics back-end must handle, one method per app event, with the details
 * passed as plain strings, ints or the PPIssue involved. A back-end subclass must implement every
 * method except trackScreenView, which already has a body. The session methods receive the
 * Activity that starts or ends the session, and the other methods take no context. Nothing here
 * fixes an order of calls, so startSession is not required before any track method.
 */
package app.analytics.provider;

import android.app.Activity;

import com.ralsavia.reader.model.issue.PPIssue;

/**
 * Base of the analytics back-ends: one callback per tracked app event.
 */
public abstract class AnalyticsProvider {

    public abstract void startSession(Activity context);

    public abstract void endSession(Activity context);

    public abstract void trackEvent(String eventName, String eventValue);

    public abstract void trackAction(String action, String detail);

    public abstract void trackPurchase(String productIdentifier, String productTitle, String productDescription,
            String productPriceLocale, String productPriceAmount);

    public abstract void trackTransactionFailed(String productIdentifier, String transactionValue);

    public abstract void trackIssueDownloadStarted(PPIssue issue);

    /**
     * completionPercentage is a plain int with no range enforced here. trackIssueDownloadCanceled
     * takes the same value for a download stopped part way.
     */
    public abstract void trackIssueDownloadCompleted(PPIssue issue, int completionPercentage, String referrer);

    public abstract void trackIssueDownloadCanceled(PPIssue issue, int completionPercentage, String referrer);

    public abstract void trackIssueDownloadFailed(PPIssue issue, String errorMessage, String referrer);

    public abstract void trackIssueReadStarted(PPIssue issue, int page, String referrer);

    public abstract void trackIssueRead(PPIssue issue, int page);

    public abstract void trackSocialShare(String type, String value, String detail);

    public abstract void trackFeature(PPIssue issue, String featureName, String detail, String extra);

    public abstract void trackPushToken(String token);

    /**
     * Its body is empty, so a back-end that does not override it drops screen views silently
     * instead of failing to compile.
     */
    public void trackScreenView(String screenName) {
    }

    public abstract void trackAdLoad(String adUnit, String adId);

    public abstract void trackAdError(String adUnit, String adId);

    public abstract void trackAdImpression(String adUnit, String adId);

    public abstract void trackAdClick(String adUnit, String adId);

    public abstract void trackSocialInvite(String via, String requestId, String to);

    public abstract void trackSocialLogin(String network, String userId, String platformUserInfo);

    public abstract void trackArticleForward(String folioId, String issueId, int page, String publicationId,
            String publicationName, String detail);

    public abstract void trackFeedItemView(String feedUrl, String itemId);

    public abstract void trackFeedItemShare(String feedUrl, String itemId);

    public abstract void trackHtml5Overlay(String folioId, String issueId, String detail);

    public abstract void trackPdfSearch(String folioId, String issueId, String searchTerm);
}
