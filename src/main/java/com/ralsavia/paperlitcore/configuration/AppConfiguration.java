/*
 * Loads config.json from the app assets once, in the constructor, and answers every setting from
 * that single parsed object. Boolean flags default to false and strings to null when a key is
 * absent. Most URL getters go through url, which substitutes the project id on each call.
 * getProjectUrl skips that step.
 */
package com.ralsavia.paperlitcore.configuration;

import android.content.Context;

import com.ralsavia.reader.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The app's configuration, read once from the JSON asset: API endpoint URLs, business-model flags,
 * UI colours (the "ui" block) and the copyright holder. "{projectId}" in a URL is resolved here;
 * the other placeholders are left to the callers.
 */
public class AppConfiguration {

    private static final String ASSET = "config.json";
    /**
     * String.replace matches this literally, braces included, not as a regular expression.
     */
    private static final String PROJECT_ID = "{projectId}";

    private final JSONObject json;

    /**
     * A missing or malformed asset throws IllegalStateException. No instance can exist without a
     * parsed configuration, so json is never null afterwards.
     */
    public AppConfiguration(Context context) {
        try {
            json = new JSONObject(StringUtils.readString(context.getAssets().open(ASSET), "UTF-8"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the configuration asset " + ASSET, e);
        }
    }

    /**
     * Returns the parsed object itself, and ThemeManager reads its "ui" block from it. Any change
     * made to it is seen by every getter.
     */
    public JSONObject getJsonConfiguration() {
        return json;
    }

    public boolean hasUiConfiguration() {
        // True only when "ui" holds a JSON object. A string or array under that key counts as
        // absent.
        return json.optJSONObject("ui") != null;
    }

    public String getProjectId() {
        // Null when the key is absent, in which case url leaves {projectId} in place.
        return json.optString("project-id", null);
    }

    public String getCopyrightHolder() {
        return json.optString("copyright-holder", null);
    }

    public boolean isAnonymousAccess() {
        // This flag and every boolean flag below default to false when their key is missing.
        return json.optBoolean("api-anonymous-access", false);
    }

    public String getEncodedCredentials() {
        // Returned exactly as stored. Nothing here decodes it.
        return json.optString("api-encoded-credentials", null);
    }

    public boolean isPreviewMode() {
        return json.optBoolean("preview-mode", false);
    }

    public boolean isLegacyDeviceSyncEnabled() {
        return json.optBoolean("legacy-device-sync-enabled", false);
    }

    public boolean isConnectivityCheckDisabled() {
        return json.optBoolean("connectivity-check-disabled", false);
    }

    public boolean hasPaidModel() {
        return json.optBoolean("business-model-paid", false);
    }

    public boolean hasSubscriptionModel() {
        return json.optBoolean("business-model-subscription", false);
    }

    public boolean hasTrialModel() {
        return json.optBoolean("business-model-trial", false);
    }

    public String getAuthUrl() {
        return url("api-auth-url");
    }

    public String getLogoutUrl() {
        return url("api-logout-url");
    }

    /**
     * Keeps "{projectId}": getProject(..) fills in the project it asks for.
     */
    public String getProjectUrl() {
        return json.optString("api-project-url", null);
    }

    public String getProjectsUrl() {
        return url("api-projects-url");
    }

    public String getSearchUrl() {
        return url("api-search-url");
    }

    public String getSupportUrl() {
        return url("api-support-url");
    }

    public String getAccountCheckUrl() {
        return url("api-account-check-url");
    }

    public String getPublicationsUrl() {
        return url("api-publications-url");
    }

    public String getPublicationIssueUrl() {
        return url("api-publication-issue-url");
    }

    public String getIssueItemsUrl() {
        return url("api-issue-items-url");
    }

    public String getIssuePagesUrl() {
        return url("api-issue-pages-url");
    }

    public String getPageImageUrl() {
        return url("api-page-image-url");
    }

    public String getCatalogUrl() {
        return url("api-catalog-url");
    }

    /**
     * A String.format pattern with one %s for the query.
     */
    public String getCatalogSearchUrlFormat() {
        return url("api-catalog-search-url-format");
    }

    public String getGalleryUrl() {
        return url("api-gallery-url");
    }

    public String getChannelUrl() {
        return url("api-channel-url");
    }

    public String getUserProfileUrl() {
        return url("api-user-profile-url");
    }

    public String getStoreOffersUrl() {
        return url("api-store-offers-url");
    }

    public String getPushRegistrationUrl() {
        return url("api-push-registration-url");
    }

    public String getSsoPageUrl() {
        return url("api-sso-page-url");
    }

    public String getSsoLoginUrl() {
        return url("api-sso-login-url");
    }

    public String getSsoLogoutUrl() {
        return url("api-sso-logout-url");
    }

    public String getSsoSyncLoginUrl() {
        return url("api-sso-sync-login-url");
    }

    public String getSsoSyncUrl() {
        return url("api-sso-sync-url");
    }

    public String getTransactionPurchaseUrl() {
        return url("api-transaction-purchase-url");
    }

    public String getCouponUrl() {
        return url("api-coupon-url");
    }

    public String getDevicePurchasesUrl() {
        return url("api-device-purchases-url");
    }

    public String getAccountPurchasesUrl() {
        return url("api-account-purchases-url");
    }

    public String getStorePurchasesUrl() {
        return url("api-store-purchases-url");
    }

    public String getPurchaseReportUrl() {
        return url("api-purchase-report-url");
    }

    public String getDownloadReportUrl() {
        return url("api-download-report-url");
    }

    /**
     * The URL under the key with the project id filled in, or null when the key is absent.
     */
    private String url(String key) {
        // An absent key gives null. A present empty string passes through as empty.
        String value = json.optString(key, null);
        if (value == null) {
            return null;
        }
        // Read again on each call, so every URL getter uses the same project-id that getProjectId
        // reports.
        String projectId = getProjectId();
        return projectId != null ? value.replace(PROJECT_ID, projectId) : value;
    }
}
