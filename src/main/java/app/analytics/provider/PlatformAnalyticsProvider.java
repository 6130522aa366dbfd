/*
 * Sends reader analytics to the Tracker as named events with string maps, and most methods also
 * show the event name through the reader context's setTitle. Some events come in pairs so that a
 * duration can be sent. Download start and end are matched through the persistent activeDownloads
 * entries of folio/issue/startMillis. Read start and end are matched through pendingReads, and ad
 * load and impression through pendingAds. endSession sends all pending reads and impressions at
 * once, then sends the session length after a 2000 ms Timer delay; a startSession within that
 * delay cancels it and the session continues. Free-form events go through trackEvent, which turns
 * a JSON value into a map.
 */
package app.analytics.provider;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.ReaderContext;
import com.ralsavia.reader.util.logging.AppLogger;
import com.ralsavia.reader.utils.PersistentStringList;
import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.model.issue.PPIssue;

import app.analytics.tracking.PendingAd;
import app.analytics.tracking.PendingRead;
import app.analytics.tracking.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformAnalyticsProvider extends AnalyticsProvider {

    private final Tracker tracker;
    private final ReaderContext readerContext;
    /**
     * A PersistentStringList stored under PPActiveDownloads and created with the reader context.
     * Each entry is folioId/issueId/startMillis, e.g. F1/42/5000. Folio and issue ids are expected
     * to hold no slash, because entries are split on it.
     */
    private final PersistentStringList activeDownloads;
    /**
     * -1 means no session is open. startSession sets it only while it is -1, and the delayed task
     * in endSession resets it to -1 from the Timer's own thread.
     */
    private long sessionStart = -1;
    /**
     * Replaced in endSession because a Timer that startSession has cancelled can never schedule
     * again.
     */
    private Timer timer;
    /**
     * Reads that have started but not ended, in start order. trackIssueRead removes matches, and
     * flushPending empties the list.
     */
    private final List<PendingRead> pendingReads = new ArrayList<PendingRead>();
    /**
     * Ads loaded but not yet shown. trackAdImpression and trackAdError remove matches, and
     * flushPending empties the list.
     */
    private final List<PendingAd> pendingAds = new ArrayList<PendingAd>();

    /**
     * Takes the reader context from ReaderApp once and keeps it for both the download list and all
     * title updates.
     */
    public PlatformAnalyticsProvider(String accountId) {
        timer = new Timer();
        readerContext = ReaderApp.getReaderContext();
        activeDownloads = new PersistentStringList("PPActiveDownloads", (Context) readerContext);
        tracker = new Tracker(accountId);
        // When the "analytics-ralsavia-debug-ui" flag is true (default false), the loading
        // indicator is hidden at construction.
        if (this.isDebugUi()) {
            readerContext.hideLoading();
        }
    }

    /**
     * Boolean.parseBoolean gives true only for the text true in any letter case. A missing key
     * falls back to false.
     */
    private boolean isDebugUi() {
        return Boolean.parseBoolean(AppConfig.getInstance().getString("analytics-ralsavia-debug-ui", "false"));
    }

    @Override
    public void startSession(Activity context) {
        // Cancelling drops a session-end task still waiting out its 2000 ms, so a quick resume
        // keeps the original sessionStart and the same session goes on. It also leaves this Timer
        // unusable, which is why endSession makes a new one.
        timer.cancel();
        // Only the first start sets the time, so repeated starts within one session do not shorten
        // it.
        if (sessionStart == -1) sessionStart = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void endSession(Activity context) {
        // The duration is fixed at the moment endSession is called, not when the delayed task
        // runs. With no session open it is 0, so nothing is sent.
        final long sessionDuration = sessionStart == -1 ? 0 : Calendar.getInstance().getTimeInMillis() - sessionStart;
        // Runs on the new Timer's thread about 2000 ms later, unless startSession cancels it
        // first. Example: start at 10000 and end at 70000 give 60000 ms, which is sent only if no
        // start arrives before about 72000.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (sessionDuration > 0) {
                    readerContext.setTitle("[session]");
                    tracker.sendSessionDuration(sessionDuration);
                }
                sessionStart = -1;
            }
        };

        // Flushed now rather than inside the task, so pending reads and impressions are sent even
        // if the session resumes before the delay ends.
        this.flushPending();
        timer = new Timer();
        timer.schedule(task, 2000);

    }

    /**
     * eventValue is normally a JSON object whose top-level keys become the sent map. Text that
     * does not parse, e.g. abc, is sent as the single entry value=abc. Values are read with
     * getString, so values that are not strings arrive in their string form.
     */
    @Override
    public void trackEvent(String eventName, String eventValue) {
        // Starts empty so that the fallback put in the catch below has an object to write to after
        // a failed parse.
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(eventValue);
        } catch (JSONException e1) {
            Log.w("AcmeReader", "PPRalsaviaAnalyticsProvider.trackEvent - error processing event: " + eventName + "; with value: " + eventValue + ". Trying to recover");
            try {
                json.put("value", eventValue);
            } catch (JSONException e2) {
                Log.e("AcmeReader", "PPRalsaviaAnalyticsProvider.trackEvent - error processing event: " + eventName + "; with value: " + eventValue + ". Failed to recover", e2);
            }
        }

        try {
            final Iterator<String> it = json.keys();

            final Map<String, String> map = new HashMap<String, String>();
            while (it.hasNext()) {
                final String key = it.next();
                final String value = json.getString(key);
                map.put(key, value);
            }

            readerContext.setTitle(String.format("[%s]", eventName));
            tracker.send(eventName, map);
        } catch (JSONException e1) {
            Log.e("AcmeReader", "PPRalsaviaAnalyticsProvider.trackEvent - error processing event: " + eventName + "; with value: " + eventValue + ". Failed to track", e1);
        }
    }

    /**
     * Adds an entry only when none exists for this folio and issue, so a repeated start keeps the
     * first start time. The loop checks every entry and does not stop early.
     */
    @Override
    public void trackIssueDownloadStarted(PPIssue issue) {
        final String folioId = issue.getFolioId();
        final String issueId = issue.getIssueId();
        boolean found = false;

        for (String entry : activeDownloads.getItems()) {
            String[] parts = entry.split("/");
            found = folioId.equals(parts[0]) && issueId.equals(parts[1]) ? true : found;
        }

        if (!found) {
            // The current milliseconds become the third slash-separated part, which
            // trackIssueDownloadCompleted reads back as parts[2].
            final String entry = String.format("%s/%s/%d", folioId, issueId, Calendar.getInstance().getTimeInMillis());
            activeDownloads.add(entry);
        }
    }

    /**
     * Sends issueDownloadCompleted for the stored entry that matches this folio and issue, with
     * the time since its start as the duration. Example: entry F1/42/5000 completed at 65000 gives
     * duration 60000. Nothing is sent when no entry matches or the duration is not positive.
     */
    @Override
    public void trackIssueDownloadCompleted(PPIssue issue, int completionPercentage, String referrer) {
        String publicationName;
        String publicationId;
        String fileType;
        String issueDate;
        String folioId;
        String issueId;
        long duration;

        for (String entry : activeDownloads.getItems()) {
            String[] parts = entry.split("/");
            folioId = issue.getFolioId();
            issueId = issue.getIssueId();
            publicationId = issue.getPublicationId();
            publicationName = issue.getPublicationName();
            issueDate = issue.getIssueDate();
            duration = Calendar.getInstance().getTimeInMillis() - Long.parseLong(parts[2]);
            fileType = contentType(issue);
            if (folioId.equals(parts[0]) && issueId.equals(parts[1]) && duration > 0) {

                final Map<String, String> map = new HashMap<String, String>();
                map.put(Tracker.FOLIO_ID, folioId);
                map.put(Tracker.ISSUE_ID, issueId);
                map.put(Tracker.DURATION, String.valueOf(duration));
                map.put(Tracker.PUBLICATION_NAME, publicationName);
                map.put(Tracker.PUBLICATION_ID, publicationId);
                map.put(Tracker.CONTENT_TYPE, fileType);
                map.put(Tracker.PROGRESS, String.valueOf(completionPercentage));
                map.put(Tracker.SOURCE, referrer);
                map.put(Tracker.VALUE, issueDate);
                // Sending depends on the removal succeeding, so each entry yields at most one
                // completion event and is deleted exactly when that event goes out.
                if (activeDownloads.remove(entry)) {
                    readerContext.setTitle("[issueDownloadCompleted]");
                    tracker.send("issueDownloadCompleted", map);
                }
            }
        }
    }

    /**
     * Works like completion but sends no duration or date. Every matching entry is reported and
     * then removed, whatever remove returns.
     */
    @Override
    public void trackIssueDownloadCanceled(PPIssue issue, int completionPercentage, String referrer) {
        String publicationName;
        String publicationId;
        String fileType;
        String folioId;
        String issueId;

        for (String entry : activeDownloads.getItems()) {
            String[] parts = entry.split("/");
            folioId = issue.getFolioId();
            issueId = issue.getIssueId();
            fileType = contentType(issue);
            publicationName = issue.getPublicationName();
            publicationId = issue.getPublicationId();

            if (folioId.equals(parts[0]) && issueId.equals(parts[1])) {

                final Map<String, String> map = new HashMap<String, String>();
                map.put(Tracker.FOLIO_ID, folioId);
                map.put(Tracker.ISSUE_ID, issueId);
                map.put(Tracker.PUBLICATION_NAME, publicationName);
                map.put(Tracker.PUBLICATION_ID, publicationId);
                map.put(Tracker.CONTENT_TYPE, fileType);
                map.put(Tracker.PROGRESS, String.valueOf(completionPercentage));
                map.put(Tracker.SOURCE, referrer);
                readerContext.setTitle("[issueDownloadCanceled]");
                tracker.send("issueDownloadCanceled", map);
                activeDownloads.remove(entry);
            }
        }
    }

    /**
     * Sends issueDownloadFailed at once with the error message as detail. It neither reads nor
     * removes activeDownloads entries.
     */
    @Override
    public void trackIssueDownloadFailed(PPIssue issue, String errorMessage, String referrer) {

        final String publicationName = issue.getPublicationName();
        final String publicationId = issue.getPublicationId();
        final String folioId = issue.getFolioId();
        final String issueId = issue.getIssueId();
        final String fileType = contentType(issue);

        final Map<String, String> map = new HashMap<String, String>();
        map.put(Tracker.FOLIO_ID, folioId);
        map.put(Tracker.ISSUE_ID, issueId);
        map.put(Tracker.CONTENT_TYPE, fileType);
        map.put(Tracker.DETAIL, errorMessage);
        map.put(Tracker.PUBLICATION_NAME, publicationName);
        map.put(Tracker.PUBLICATION_ID, publicationId);
        map.put(Tracker.SOURCE, referrer);

        readerContext.setTitle("[issueDownloadFailed]");
        tracker.send("issueDownloadFailed", map);
    }

    /**
     * The identifier, title and description fill the map, the price locale appears only in the
     * title, and the price amount is not sent.
     */
    @Override
    public void trackPurchase(String productIdentifier, String productTitle, String productDescription, String productPriceLocale, String productPriceAmount) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put(Tracker.TRANSACTION_ID, productIdentifier);
        map.put(Tracker.EXTRA, productTitle);
        map.put(Tracker.VALUE, productDescription);
        readerContext.setTitle(String.format("[completedPurchase][%s]", productPriceLocale));
        tracker.send("completedPurchase", map);
    }

    @Override
    public void trackTransactionFailed(String productIdentifier, String transactionValue) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put(Tracker.TRANSACTION_ID, productIdentifier);
        map.put(Tracker.ERROR, transactionValue);
        readerContext.setTitle("[recordTransactionFail]");
        tracker.send("recordTransactionFail", map);
    }

    /**
     * The action name itself becomes the tracker event name, with detail as its only entry.
     */
    @Override
    public void trackAction(String action, String detail) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put(Tracker.DETAIL, detail);
        readerContext.setTitle(String.format("[%s][%s]", action, detail));
        tracker.send(action, map);
    }

    @Override
    public void trackSocialShare(String type, String value, String detail) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put(Tracker.SHARE_TYPE, type);
        map.put(Tracker.DETAIL, value);
        map.put(Tracker.SOCIAL_NETWORK, detail);
        readerContext.setTitle("[socialShare]");
        tracker.send("socialShare", map);

    }

    /**
     * Stores the issue, page, referrer and current time. Nothing is sent until trackIssueRead or
     * flushPending ends this read.
     */
    @Override
    public void trackIssueReadStarted(PPIssue issue, int page, String referrer) {
        final PendingRead pendingRead = new PendingRead(issue, page, referrer, Calendar.getInstance().getTimeInMillis());
        pendingReads.add(pendingRead);
    }

    @Override
    public void trackIssueRead(PPIssue issue, int page) {
        // A probe with a null source and zero time. indexOf finds a started read only if
        // PendingRead equality depends on issue and page alone, and it takes the first such match.
        final PendingRead pendingRead = new PendingRead(issue, page, null, 0l);
        int i = pendingReads.indexOf(pendingRead);

        if (i != -1) {
            final Map<String, String> map = new HashMap<String, String>();
            final PendingRead read = pendingReads.remove(i);
            final PPIssue target = read.getIssue();
            map.put(Tracker.FOLIO_ID, target.getFolioId());
            map.put(Tracker.ISSUE_ID, target.getIssueId());
            map.put(Tracker.PUBLICATION_NAME, target.getPublicationName());
            map.put(Tracker.PUBLICATION_ID, target.getPublicationId());
            // Three-digit page, also used in the title; page 7 becomes 007.
            map.put(Tracker.PAGE, String.format("%03d", read.getPage()));

            final String fileType = contentType(target);

            map.put(Tracker.CONTENT_TYPE, fileType);
            String source = read.getSource();
            if (source != null) {
                map.put(Tracker.EXTRA, source);
            }
            long duration = Calendar.getInstance().getTimeInMillis() - read.getStartTime();
            map.put(Tracker.DURATION, String.valueOf(duration));

            // The read was already removed from pendingReads, so a read on page 0 or with a
            // duration that is not positive is dropped unsent. Example: a read started at 1000 and
            // ended at 31000 on page 7 sends duration 30000.
            if (duration > 0 && page > 0) {
                readerContext.setTitle(String.format("[issueRead][%s]", map.get(Tracker.PAGE)));
                tracker.send("issueRead", map);
            }
        }
    }

    /**
     * Folio takes priority over hpub when both flags are set, and an issue that is neither is
     * reported as pdf.
     */
    private String contentType(PPIssue target) {
        String fileType = "pdf";
        if (target.isFolio()) {
            fileType = "folio";
        } else if (target.isHpub()) {
            fileType = "hpub";
        }
        return fileType;
    }

    /**
     * Sent through sendWithLabel as the event pushtoken, with the raw token under the literal key
     * token.
     */
    @Override
    public void trackPushToken(String token) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put("token", token);
        readerContext.setTitle("[pushToken]");
        tracker.sendWithLabel("pushtoken", map);
    }

    /**
     * featureName appears only in the title and not in the map. A null detail or extra is sent as
     * an empty string.
     */
    @Override
    public void trackFeature(PPIssue issue, String featureName, String detail, String extra) {
        String fileType = contentType(issue);

        final Map<String, String> map = new HashMap<String, String>();
        map.put(Tracker.FOLIO_ID, issue.getFolioId());
        map.put(Tracker.ISSUE_ID, issue.getIssueId());
        map.put(Tracker.PUBLICATION_NAME, issue.getPublicationName());
        map.put(Tracker.PUBLICATION_ID, issue.getPublicationId());
        map.put(Tracker.CONTENT_TYPE, fileType);

        map.put(Tracker.DETAIL, detail != null ? detail : "");
        map.put(Tracker.EXTRA, extra != null ? extra : "");

        readerContext.setTitle(String.format("[feature][%s]", featureName));

        tracker.send("feature", map);

    }

    /**
     * The only method that uses sendScreenView, and it leaves the title unchanged.
     */
    @Override
    public void trackScreenView(String screenName) {
        AppLogger.info("PPRalsaviaAnalyticsProvider - trackScreenView(): " + screenName);
        tracker.sendScreenView(screenName);
    }

    /**
     * Starts timing an ad with the current time, and trackAdImpression later sends the time
     * elapsed since then.
     */
    @Override
    public void trackAdLoad(String adUnit, String adId) {
        PendingAd ad = new PendingAd(adId, adUnit, Calendar.getInstance().getTimeInMillis());
        pendingAds.add(ad);
    }

    @Override
    public void trackAdError(String adUnit, String adId) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put(Tracker.DETAIL, adId);
        map.put(Tracker.VALUE, adUnit);
        // A probe with zero time. remove drops the first pending ad that PendingAd equality
        // matches, so an ad that failed is not later reported as an impression. The error is sent
        // whether or not a pending ad was found.
        PendingAd ad = new PendingAd(adId, adUnit, 0);
        pendingAds.remove(ad);
        readerContext.setTitle(String.format("[advError][%s]", adUnit));
        tracker.send("advError", map);
    }

    /**
     * Sends advImpression only for an ad that trackAdLoad started, with the time since its load as
     * the duration. The pending ad is removed even when the duration is not positive and nothing
     * is sent.
     */
    @Override
    public void trackAdImpression(String adUnit, String adId) {
        PendingAd ad = new PendingAd(adId, adUnit, 0);
        int index = pendingAds.indexOf(ad);

        if (index != -1) {
            final Map<String, String> map = new HashMap<String, String>();
            final PendingAd pending = pendingAds.remove(index);
            map.put(Tracker.DETAIL, pending.getAdId());
            map.put(Tracker.VALUE, adUnit);

            long duration = Calendar.getInstance().getTimeInMillis() - pending.getTime();
            map.put(Tracker.DURATION, String.valueOf(duration));
            if (duration > 0) {
                readerContext.setTitle(String.format("[advImpression][%s]", adUnit));
                tracker.send("advImpression", map);
            }
        }
    }

    /**
     * Sent at once with no pending-ad lookup, so the matching pending ad stays until its
     * impression or flushPending.
     */
    @Override
    public void trackAdClick(String adUnit, String adId) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put(Tracker.DETAIL, adId);
        map.put(Tracker.VALUE, adUnit);
        readerContext.setTitle(String.format("[avdClick][%s]", adUnit));
        tracker.send("advClick", map);
    }

    private void flushPending() {
        // Loops over copies because trackIssueRead and trackAdImpression remove items from the
        // live lists, which would make a loop over them throw ConcurrentModificationException.
        final List<PendingRead> tempReads = new ArrayList<PendingRead>(pendingReads);
        final List<PendingAd> tempAds = new ArrayList<PendingAd>(pendingAds);

        for (PendingRead pendingRead : tempReads) {
            // Each read is replayed with its own page, so a read started on page 0 is dropped here
            // just as in trackIssueRead.
            this.trackIssueRead(pendingRead.getIssue(), pendingRead.getPage());
        }

        // Clears whatever the replays left behind, so the next session starts with no pending
        // reads.
        pendingReads.clear();

        for (PendingAd pendingAd : tempAds) {
            this.trackAdImpression(pendingAd.getAdUnit(), pendingAd.getAdId());
        }

        pendingAds.clear();
    }

    @Override
    public void trackArticleForward(String folioId, String issueId, int pageNumber, String publicationId, String publicationName, String detail) {
        final Map<String, String> map = new HashMap<String, String>();

        map.put(Tracker.FOLIO_ID, folioId);
        map.put(Tracker.ISSUE_ID, issueId);
        // The page is sent unpadded here, e.g. 7, unlike the three-digit page of issueRead.
        map.put(Tracker.PAGE, String.valueOf(pageNumber));
        map.put(Tracker.PUBLICATION_NAME, publicationName);
        map.put(Tracker.PUBLICATION_ID, publicationId);
        map.put(Tracker.DETAIL, detail);

        readerContext.setTitle("[articleForward]");
        tracker.send("articleForward", map);
    }

    /**
     * Sent without a title update.
     */
    @Override
    public void trackPdfSearch(String folioId, String issueId, String searchTerm) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put(Tracker.EXTRA, searchTerm);
        map.put(Tracker.FOLIO_ID, folioId);
        map.put(Tracker.ISSUE_ID, issueId);
        tracker.send("pdfSearch", map);
    }

    /**
     * Sent through sendWithLabel, with requestId and friends stored under literal keys rather than
     * Tracker constants.
     */
    @Override
    public void trackSocialInvite(String via, String requestId, String to) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put(Tracker.SOCIAL_NETWORK, via);
        map.put("requestId", requestId);
        map.put("friends", to);

        readerContext.setTitle("[socialInviteFriends]");
        tracker.sendWithLabel("socialInviteFriends", map);
    }

    @Override
    public void trackSocialLogin(String network, String userId, String platformUserInfo) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put(Tracker.SOCIAL_NETWORK, network);
        map.put(Tracker.SOCIAL_USER_ID, userId);
        map.put("platformUserInfo", platformUserInfo);

        readerContext.setTitle("[socialLogin]");
        tracker.sendWithLabel("socialLogin", map);
    }

    /**
     * Packs the item id and feed URL into JSON so that trackEvent turns them back into a map with
     * DETAIL and EXTRA keys. trackFeedItemShare works the same way.
     */
    @Override
    public void trackFeedItemView(String feedUrl, String itemId) {
        final JSONObject json = new JSONObject();
        try {
            json.put(Tracker.DETAIL, itemId);
            json.put(Tracker.EXTRA, feedUrl);
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        this.trackEvent("feedItemView", json.toString());
    }

    @Override
    public void trackFeedItemShare(String feedUrl, String itemId) {
        final JSONObject json = new JSONObject();
        try {
            json.put(Tracker.DETAIL, itemId);
            json.put(Tracker.EXTRA, feedUrl);
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        this.trackEvent("feedItemShare", json.toString());
    }

    /**
     * Built the same way as the feed item events, with folio, issue and detail as top-level keys.
     */
    @Override
    public void trackHtml5Overlay(String folioId, String issueId, String detail) {
        final JSONObject json = new JSONObject();
        try {
            json.put(Tracker.FOLIO_ID, folioId);
            json.put(Tracker.ISSUE_ID, issueId);
            json.put(Tracker.DETAIL, detail);
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        this.trackEvent("html5Overlay", json.toString());
    }

}
