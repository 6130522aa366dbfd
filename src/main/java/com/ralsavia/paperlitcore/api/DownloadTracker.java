/*
 * Declares, in one interface, every call the app makes to the content platform. Lookups return
 * domain objects; they throw ApiException for errors the server reports and IOException for
 * transport failures. Login, SSO and session checks return nothing and report through
 * LoginCallback or ResultCallback instead. Reporting methods such as reportPurchase and track
 * return void and declare no checked exceptions.
 */
package com.ralsavia.paperlitcore.api;

import android.app.Activity;
import android.content.Context;

import com.ralsavia.paperlitcore.domain.AccountManager;
import com.ralsavia.paperlitcore.domain.Catalog;
import com.ralsavia.paperlitcore.domain.ChannelList;
import com.ralsavia.paperlitcore.domain.IssueSummary;
import com.ralsavia.paperlitcore.domain.Project;
import com.ralsavia.paperlitcore.domain.ProjectPage;
import com.ralsavia.paperlitcore.domain.PublicationList;
import com.ralsavia.paperlitcore.domain.PurchasedTransactionList;
import com.ralsavia.paperlitcore.domain.SearchResults;
import com.ralsavia.paperlitcore.domain.StoreOffers;
import com.ralsavia.paperlitcore.domain.UserProfile;
import com.ralsavia.paperlitcore.domain.errors.ApiError;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * The content platform's API: projects, publications, issues, catalog, sessions and SSO,
 * purchases, push registration and channels.
 */
public interface DownloadTracker {

    Project getCurrentProject();

    Project getProject(String projectId);

    SearchResults searchIssues(int uniqueId, String query) throws ApiException, IOException;

    /**
     * startIndex selects where the requested page of projects begins. The purchase lists take the
     * same paging argument, and getStoreOffers names it startAt.
     */
    ProjectPage getProjectsPage(int startIndex) throws ApiException, IOException;

    void sendSupportMessage(String senderEmail, String userName, String subject, String message) throws ApiException, IOException;

    boolean checkAccount(String email, String purchaseDate) throws ApiException, IOException;

    PublicationList getPublication(String uniqueId) throws ApiException, IOException;

    PublicationList getPublicationPublic(String uniqueId) throws ApiException, IOException;

    PublicationList getPublicationFromUrl(String url) throws ApiException, IOException;

    /**
     * The Public variants and getChannelUnauthenticated have no checkSession flag, unlike their
     * authenticated counterparts.
     */
    PublicationList getIssue(String publicationId, String uniqueId, boolean checkSession) throws ApiException, IOException;

    PublicationList getIssuePublic(String publicationId, String uniqueId) throws ApiException, IOException;

    PublicationList fetchPublication(String publicationName, String issueName, boolean refresh) throws ApiException, IOException;

    List<IssueSummary> getAllIssueItems(String uniqueId, int variantId, boolean checkSession) throws ApiException, IOException;

    List<IssueSummary> fetchPages(String issueId, int pageChunk, boolean refresh) throws ApiException, IOException;

    Catalog searchCatalog(String query, boolean checkSession) throws ApiException, IOException;

    Catalog fetchCatalog(String url, boolean checkSession) throws ApiException, IOException;

    /**
     * Returns nothing and delivers the outcome to the callback instead of throwing. ssoLogin,
     * checkSession and the SSO sync methods work the same way.
     */
    void login(String email, String password, String company, LoginCallback callback);

    void ssoLogin(Context context, JSONObject jsonObject, ResultCallback callback);

    void checkSession(LoginCallback callback);

    /**
     * Takes no callback and declares no exception, so the caller gets no report of the outcome.
     */
    void logout();

    void ssoLogout(Context context, ResultCallback callback);

    /**
     * The boolean result is the only report of whether push registration worked, since no checked
     * exception is declared.
     */
    boolean registerPushToken(Context context, String pushToken);

    void syncSsoLogin(Context context, ResultCallback callback);

    void syncSso(Context context, ResultCallback callback);

    PurchasedTransactionList getPurchaseByStoreTransaction(Context context, String storeTransactionId, String issueUniqueId) throws ApiException, IOException;

    PurchasedTransactionList redeemCoupon(Context context, String couponCode) throws ApiException, IOException;

    /**
     * Declares only IOException, unlike the other purchase lists, so server-reported errors cannot
     * reach the caller as ApiException.
     */
    PurchasedTransactionList getPurchasesByDevice(Context context, int startIndex) throws IOException;

    PurchasedTransactionList getPurchases(Activity activity, int startIndex) throws ApiException, IOException;

    PurchasedTransactionList getStorePurchases(JSONObject payload, int startIndex) throws ApiException, IOException;

    StoreOffers getStoreOffers(int startAt) throws ApiException, IOException;

    void forceAuthToken(String authToken);

    UserProfile getUserProfile(boolean checkSession) throws ApiException, IOException;

    ChannelList getChannel(int channelId, boolean checkSession) throws ApiException, IOException;

    ChannelList getChannelUnauthenticated(int channelId) throws ApiException, IOException;

    ChannelList getChannelByUrl(String url, boolean checkSession) throws ApiException, IOException;

    /**
     * Returns nothing and declares no checked exception, so the caller learns nothing of the
     * outcome.
     */
    void reportPurchase(Context context, String publicationId, String issueId, String storeTransactionId, String userEmail, String username);

    /**
     * Reports a finished issue download. Failures are logged, never thrown.
     */
    void track(Context context, String publicationId, String issueId, String issueTitle, String productId, String signature);

    /**
     * Supplies the credentials body posted to the auth URL.
     */
    interface CredentialsProvider {
        /**
         * Declared to throw IOException, so producing the credentials can fail in the same way as
         * a request.
         */
        String getCredentials() throws IOException;
    }

    interface LoginCallback {
        void onSuccess();

        /**
         * Errors arrive as the domain ApiError, not as ApiException.
         */
        void onError(ApiError error);
    }

    /**
     * Result of an SSO login, logout or sync: the account, or the reason of the failure.
     */
    interface ResultCallback {
        void onSuccess(AccountManager accountManager);

        /**
         * A failure is given only as a reason string, with no code.
         */
        void onError(String reason);
    }
}
