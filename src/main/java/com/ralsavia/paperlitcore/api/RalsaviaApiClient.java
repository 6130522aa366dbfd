/*
 * Builds endpoint URLs from AppConfiguration templates and runs them through ApiRequest,
 * FormRequest or direct StringUtils POST/PUT calls, parsing each reply into a domain object.
 * Session state lives in SessionStore. The shared connectionFactory attaches the stored token as a
 * Bearer header. executeRequest re-authenticates through the current credentials provider when the
 * token is missing or expired. executeWithRetry repeats a call once after a SESSION_EXPIRED error.
 * SSO login, sync and logout replace or use accountManager, whose purchase details supply the
 * ralsaviaId for purchase and coupon calls. Gallery and page-image loads run on the background
 * executor; a counter of in-flight page loads backs isLoading.
 */
package com.ralsavia.paperlitcore.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.ralsavia.paperlitcore.SsoLoginListener;
import com.ralsavia.paperlitcore.sso.SsoLoginView;
import com.ralsavia.paperlitcore.configuration.AppConfiguration;
import com.ralsavia.paperlitcore.domain.AccountManager;
import com.ralsavia.paperlitcore.domain.AccountValidation;
import com.ralsavia.paperlitcore.domain.Catalog;
import com.ralsavia.paperlitcore.domain.CatalogEntry;
import com.ralsavia.paperlitcore.domain.ChannelList;
import com.ralsavia.paperlitcore.domain.GalleryItem;
import com.ralsavia.paperlitcore.domain.GalleryResponse;
import com.ralsavia.paperlitcore.domain.IssueSummary;
import com.ralsavia.paperlitcore.domain.IssueSummaryPage;
import com.ralsavia.paperlitcore.domain.ProjectPage;
import com.ralsavia.paperlitcore.domain.PublicationList;
import com.ralsavia.paperlitcore.domain.PurchaseDetails;
import com.ralsavia.paperlitcore.domain.PurchasedTransactionList;
import com.ralsavia.paperlitcore.domain.PushRegistration;
import com.ralsavia.paperlitcore.domain.Project;
import com.ralsavia.paperlitcore.domain.SearchResults;
import com.ralsavia.paperlitcore.domain.SessionStore;
import com.ralsavia.paperlitcore.domain.StoreOffers;
import com.ralsavia.paperlitcore.domain.UserProfile;
import com.ralsavia.paperlitcore.domain.errors.ApiError;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.ApplicationState;
import com.ralsavia.reader.util.ApiResponse;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.HttpConnector;
import com.ralsavia.reader.util.loader.ImageLoader;
import com.ralsavia.reader.util.net.ConnectionFactory;
import com.ralsavia.reader.util.logging.AppLogger;
import com.ralsavia.reader.concurrency.executors.BackgroundExecutor;
import com.ralsavia.reader.model.ContentLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both the DownloadTracker and the ContentLoader contracts from one object, so login state
 * set through one side is seen by requests made through the other.
 */
public class RalsaviaApiClient implements DownloadTracker, ContentLoader {
    private final ImageLoader imageLoader;
    private final SessionStore sessionStore;
    private final AppConfiguration configuration;
    private final BackgroundExecutor executor;
    /**
     * Used only by connectionFactory below, which wraps every connection it opens with the session
     * header.
     */
    private final HttpConnector httpConnector = new HttpConnector();
    /**
     * Read by registerPushToken and getStorePurchases instead of the Context those callers pass
     * in.
     */
    private Context context;
    /**
     * Not final: ssoLogin, syncSsoLogin and syncSso replace it with the object returned from
     * parsing the server reply.
     */
    private AccountManager accountManager;
    private final DeviceInfoProvider deviceInfoProvider;
    // Issue lists and page lists by URL, reused until a caller asks for a refresh.
    private final Map<String, PublicationList> publicationCache = new ConcurrentHashMap<>();
    /**
     * fetchPages stores and returns the same list instance, so every caller that hits the cache
     * shares one list.
     */
    private final Map<String, List<IssueSummary>> pagesCache = new ConcurrentHashMap<>();
    /**
     * Counts page-image tasks handed to the executor that have not yet reached their callback. It
     * is raised on the calling thread and lowered on the worker thread.
     */
    private final AtomicInteger pageImageLoads = new AtomicInteger();
    /**
     * Used by ensureSession to re-authenticate. login replaces it with a provider for the user's
     * own fields, but only after those fields have passed validation.
     */
    private DownloadTracker.CredentialsProvider credentialsProvider = new DownloadTracker.CredentialsProvider() {
        @Override
        public String getCredentials() throws IOException {
            String credentials;
            // In anonymous mode the literal text NULL is posted to the auth URL in place of
            // credentials.
            if (RalsaviaApiClient.this.configuration.isAnonymousAccess()) {
                credentials = "NULL";
            } else {
                // The configured value is Base64-decoded and split into two streams. Both streams
                // go to imageLoader.decrypt, and its output is read as UTF-8 text to form the auth
                // request body.
                byte[] decoded = Base64.decode(RalsaviaApiClient.this.configuration.getEncodedCredentials(), Base64.DEFAULT);
                InputStream[] streams = StringUtils.splitStreams(new ByteArrayInputStream(decoded));
                credentials = StringUtils.readString(RalsaviaApiClient.this.imageLoader.decrypt(streams[0], streams[1]), "UTF-8");
            }
            return credentials;
        }
    };
    /**
     * Every request made through this factory, including the auth POST itself, carries the stored
     * token whenever one exists, even an expired one.
     */
    private ConnectionFactory connectionFactory = new ConnectionFactory() {
        @Override
        public HttpURLConnection openConnection(String url) throws IOException {
            HttpURLConnection connection = RalsaviaApiClient.this.httpConnector.openConnection(url);
            // The token is read twice, so a concurrent setSession between the check and the header
            // could change which value is sent.
            if (!TextUtils.isEmpty(RalsaviaApiClient.this.sessionStore.getAuthToken())) {
                AppLogger.debug("Api request: " + url);
                connection.setRequestProperty("Authorization", "Bearer " + RalsaviaApiClient.this.sessionStore.getAuthToken());
            }
            return connection;
        }
    };

    /**
     * The executor runs gallery and page-image loads. deviceInfoProvider supplies the details
     * field of support messages.
     */
    public RalsaviaApiClient(Context context, AccountManager accountManager, SessionStore sessionStore, AppConfiguration appConfiguration, ImageLoader imageLoader, ApplicationState applicationState, BackgroundExecutor executor) {
        this.context = context;
        this.accountManager = accountManager;
        this.sessionStore = sessionStore;
        this.configuration = appConfiguration;
        this.imageLoader = imageLoader;
        this.executor = executor;
        this.deviceInfoProvider = new DeviceInfoProvider(applicationState);
    }

    /**
     * Joins ready-made "key=value" strings onto a URL without encoding them. For example,
     * "h/x?a=1" with "b=2","c=3" becomes "h/x?a=1&b=2&c=3", and "h/x" with "b=2" becomes
     * "h/x?b=2". A null or empty params array returns the URL unchanged.
     */
    private String appendQueryParams(String url, Object... params) {
        String result;
        if (params == null || params.length == 0) {
            return url;
        }
        String separator = url.contains("?") ? "&" : "?";
        String query = url + separator + params[0];
        int i = 1;
        // result always holds the query built so far; the loop stops once every parameter has been
        // joined.
        while (true) {
            result = query;
            if (i >= params.length) {
                break;
            }
            query = result + "&" + params[i];
            i++;
        }
        return result;
    }

    @Override
    public Project getCurrentProject() {
        return getProject(this.configuration.getProjectId());
    }

    @Override
    public Project getProject(String projectId) {
        // The boolean result is ignored here. executeRequest checks the session again before the
        // request runs.
        ensureSession();
        String url = StringUtils.resolveUrl(StringUtils.replacePlaceholder(this.configuration.getProjectUrl(), "{projectId}", projectId, true));
        Project project = new Project();
        // Any exception is printed and swallowed, so a failed load returns the empty Project
        // created above instead of throwing.
        try {
            project = (Project) executeWithRetry(new ApiRequest(project, url, this.imageLoader, true, this.connectionFactory, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return project;
    }

    @Override
    public SearchResults searchIssues(int uniqueId, String query) throws ApiException, IOException {
        // The query text is encoded with Uri.encode before the {uniqueId} placeholder is filled.
        // For example, "red car" becomes "query=red%20car".
        String url = StringUtils.replacePlaceholder(appendQueryParams(this.configuration.getSearchUrl(), "query=" + Uri.encode(query)), "{uniqueId}", String.valueOf(uniqueId), true);
        SearchResults searchResults = new SearchResults();
        return (SearchResults) executeWithRetry(new ApiRequest(searchResults, url, this.imageLoader, false, this.connectionFactory));
    }

    @Override
    public ProjectPage getProjectsPage(int startIndex) throws ApiException, IOException {
        // Callers page through projects by passing the next startIndex themselves; this method
        // fetches a single page.
        String url = appendQueryParams(this.configuration.getProjectsUrl(), "startIndex=" + startIndex);
        ProjectPage projectPage = new ProjectPage();
        return (ProjectPage) executeWithRetry(new ApiRequest(projectPage, url, this.imageLoader, true, this.connectionFactory, true));
    }

    @Override
    public void sendSupportMessage(String senderEmail, String userName, String subject, String message) throws ApiException, IOException {
        // Sent as form fields in one request, through the same retry path as JSON requests.
        FormRequest formRequest = new FormRequest(this.configuration.getSupportUrl(), this.connectionFactory);
        formRequest.addParam("from", senderEmail);
        formRequest.addParam("userName", userName);
        formRequest.addParam("subject", subject);
        formRequest.addParam("body", message);
        // Appends device details from DeviceInfoProvider so support messages carry the sender's
        // device information.
        formRequest.addParam("details", this.deviceInfoProvider.getDetails());
        executeWithRetry(formRequest);
    }

    @Override
    public boolean checkAccount(String email, String purchaseDate) throws ApiException, IOException {
        AccountValidation accountValidation = new AccountValidation();
        // The email and purchase date are not sent. The reply from the account-check URL is
        // fetched as-is, and isValid matches the two values against it on the device.
        return ((AccountValidation) executeWithRetry(new ApiRequest(accountValidation, StringUtils.resolveUrl(this.configuration.getAccountCheckUrl()), this.imageLoader, true, this.connectionFactory, true))).isValid(email, purchaseDate);
    }

    @Override
    public PublicationList getPublication(String uniqueId) throws ApiException, IOException {
        DisplayMetrics metrics = ReaderApp.getInstance().getDisplayMetrics();
        ReaderApp.AppSettings settings = ReaderApp.getAppSettings();
        // The list is built with display metrics and app settings, presumably so that parsing can
        // adapt to the screen; this object is what the reply fills.
        PublicationList publicationList = new PublicationList(metrics, settings);
        // Every request asks for 20 items. Outside preview mode it also adds status=published,
        // giving for example "...?itemsPerPage=20&status=published" on a template without a query.
        String url = appendQueryParams(this.configuration.getPublicationsUrl(), "itemsPerPage=20");
        if (!this.configuration.isPreviewMode()) {
            url = appendQueryParams(url, "status=published");
        }
        String publicationUrl = StringUtils.replacePlaceholder(url, "{publicationId}", uniqueId, true);
        return (PublicationList) executeWithRetry(new ApiRequest(publicationList, publicationUrl, this.imageLoader, true, this.connectionFactory, true));
    }

    @Override
    public PublicationList getPublicationPublic(String uniqueId) throws ApiException, IOException {
        DisplayMetrics metrics = ReaderApp.getInstance().getDisplayMetrics();
        ReaderApp.AppSettings settings = ReaderApp.getAppSettings();
        PublicationList publicationList = new PublicationList(metrics, settings);
        String url = appendQueryParams(this.configuration.getPublicationsUrl(), "itemsPerPage=20");
        if (!this.configuration.isPreviewMode()) {
            url = appendQueryParams(url, "status=published");
        }
        String publicationUrl = StringUtils.replacePlaceholder(url, "{publicationId}", uniqueId, true);
        return (PublicationList) executeWithRetry(new ApiRequest(publicationList, publicationUrl, this.imageLoader, false, this.connectionFactory));
    }

    @Override
    public PublicationList getPublicationFromUrl(String url) throws ApiException, IOException {
        DisplayMetrics metrics = ReaderApp.getInstance().getDisplayMetrics();
        ReaderApp.AppSettings settings = ReaderApp.getAppSettings();
        PublicationList publicationList = new PublicationList(metrics, settings);
        return (PublicationList) executeWithRetry(new ApiRequest(publicationList, url, this.imageLoader, true, this.connectionFactory, true));
    }

    @Override
    public PublicationList getIssue(String publicationId, String uniqueId, boolean checkSession) throws ApiException, IOException {
        DisplayMetrics metrics = ReaderApp.getInstance().getDisplayMetrics();
        ReaderApp.AppSettings settings = ReaderApp.getAppSettings();
        PublicationList publicationList = new PublicationList(metrics, settings);
        // The issue URL is the publications template plus "/" and the id, with no paging or status
        // parameters. The caller's checkSession flag is passed straight through as the last
        // argument.
        return (PublicationList) executeWithRetry(new ApiRequest(publicationList, StringUtils.replacePlaceholder(this.configuration.getPublicationsUrl(), "{publicationId}", publicationId, true) + "/" + uniqueId, this.imageLoader, true, this.connectionFactory, checkSession));
    }

    @Override
    public PublicationList getIssuePublic(String publicationId, String uniqueId) throws ApiException, IOException {
        DisplayMetrics metrics = ReaderApp.getInstance().getDisplayMetrics();
        ReaderApp.AppSettings settings = ReaderApp.getAppSettings();
        PublicationList publicationList = new PublicationList(metrics, settings);
        return (PublicationList) executeWithRetry(new ApiRequest(publicationList, StringUtils.replacePlaceholder(this.configuration.getPublicationsUrl(), "{publicationId}", publicationId, true) + "/" + uniqueId, this.imageLoader, false, this.connectionFactory));
    }

    @Override
    public PublicationList fetchPublication(String publicationName, String issueName, boolean refresh) throws ApiException, IOException {
        // The issue is addressed by the publication's name and the issue's name, not by ids.
        String url = StringUtils.resolveUrl(StringUtils.replacePlaceholder(StringUtils.replacePlaceholder(this.configuration.getPublicationIssueUrl(), "{publicationName}", publicationName, true), "{issueName}", issueName, true));
        // With refresh false, a URL that has already been fetched returns the stored list without
        // any request. With refresh true, the fresh result overwrites the stored entry.
        PublicationList cached = this.publicationCache.get(url);
        if (!refresh && cached != null) {
            return cached;
        }
        DisplayMetrics metrics = ReaderApp.getInstance().getDisplayMetrics();
        ReaderApp.AppSettings settings = ReaderApp.getAppSettings();
        PublicationList publicationList = new PublicationList(metrics, settings);
        PublicationList result = (PublicationList) executeWithRetry(new ApiRequest(publicationList, url, this.imageLoader, true, this.connectionFactory, true));
        this.publicationCache.put(url, result);
        return result;
    }

    @Override
    public List<IssueSummary> getAllIssueItems(String uniqueId, int variantId, boolean checkSession) throws ApiException, IOException {
        List<IssueSummary> items = new ArrayList<>();
        // Fills the three placeholders with false as the last flag, then passes the result through
        // formatUrl with true.
        String url = StringUtils.formatUrl(StringUtils.replacePlaceholder(StringUtils.replacePlaceholder(StringUtils.replacePlaceholder(this.configuration.getIssueItemsUrl(), "{projectId}", this.configuration.getProjectId(), false), "{uniqueId}", uniqueId, false), "{variantId}", String.valueOf(variantId), false), true);
        int startIndex = 0;
        int totalItems = -1;
        do {
            String pageUrl = appendQueryParams(url, "startIndex=" + startIndex);
            IssueSummaryPage emptyPage = new IssueSummaryPage();
            IssueSummaryPage page = (IssueSummaryPage) executeWithRetry(new ApiRequest(emptyPage, pageUrl, this.imageLoader, true, this.connectionFactory, checkSession));
            List<IssueSummary> pageItems = page.getItems();
            items.addAll(pageItems);
            int size = pageItems.size();
            // "totalItems" is read only from the first page; later pages cannot change the target.
            // The default is that page's size, so if the field is missing the loop ends after one
            // page.
            if (totalItems == -1) {
                totalItems = page.getInt("totalItems", size);
            }
            // Advances by the server's "itemsCount", or by the item count when that field is
            // absent. For example, with totalItems 45 and pages of 20, startIndex goes 0, 20, 40,
            // 60, which makes three requests.
            startIndex += page.getInt("itemsCount", size);
        } while (startIndex < totalItems);
        return items;
    }

    @Override
    public List<IssueSummary> fetchPages(String issueId, int pageChunk, boolean refresh) throws ApiException, IOException {
        String url = StringUtils.resolveUrl(StringUtils.replacePlaceholder(this.configuration.getIssuePagesUrl(), "{issueId}", issueId, true));
        List<IssueSummary> cached = this.pagesCache.get(url);
        if (!refresh && cached != null) {
            return cached;
        }
        List<IssueSummary> pages = new ArrayList<>();
        int startIndex = 0;
        int totalItems;
        // The pages come in chunks of pageChunk items until "totalItems" are read. An empty chunk
        // ends the loop early, so a wrong total cannot make it spin.
        do {
            // Each chunk asks for pageChunk items. For example, with chunk 10 and total 25,
            // startIndex goes 0, 10, 20, 30, which makes three requests.
            String chunkUrl = appendQueryParams(url, "startIndex=" + startIndex, "itemsPerPage=" + pageChunk);
            IssueSummaryPage emptyPage = new IssueSummaryPage();
            IssueSummaryPage page = (IssueSummaryPage) executeWithRetry(new ApiRequest(emptyPage, chunkUrl, this.imageLoader, false, this.connectionFactory, true));
            List<IssueSummary> chunk = page.getItems();
            if (chunk.isEmpty()) {
                break;
            }
            pages.addAll(chunk);
            startIndex += chunk.size();
            // Re-read on every chunk. If the field is missing it defaults to pages.size(), which
            // equals startIndex, so the loop stops after the current chunk.
            totalItems = page.getInt("totalItems", pages.size());
        } while (startIndex < totalItems);
        // An empty first chunk still caches an empty list, and later non-refresh calls return it
        // without a request.
        this.pagesCache.put(url, pages);
        return pages;
    }

    @Override
    public Catalog searchCatalog(String query, boolean checkSession) throws ApiException, IOException {
        String url = buildCatalogUrl(query);
        Catalog catalog = new Catalog();
        Catalog result = (Catalog) executeWithRetry(new ApiRequest(catalog, url, this.imageLoader, false, this.connectionFactory, checkSession));
        // Once the catalog has parsed, every entry's image is queued for prefetch before the
        // caller gets the result.
        prefetchCatalogImages(result);
        return result;
    }

    @Override
    public Catalog fetchCatalog(String url, boolean checkSession) throws ApiException, IOException {
        Catalog catalog = new Catalog();
        // The URL is used exactly as the caller gave it.
        Catalog result = (Catalog) executeWithRetry(new ApiRequest(catalog, url, this.imageLoader, false, this.connectionFactory, checkSession));
        prefetchCatalogImages(result);
        return result;
    }

    private String buildCatalogUrl(String query) {
        // An empty or null query selects the plain catalog URL. Otherwise only spaces are encoded:
        // "new york" is inserted as "new%20york", and other characters go into the format string
        // unchanged.
        return TextUtils.isEmpty(query) ? this.configuration.getCatalogUrl() : String.format(this.configuration.getCatalogSearchUrlFormat(), query.replace(" ", "%20"));
    }

    // Retries once with a fresh session when the server reports an expired session.
    private ApiResponse executeWithRetry(ApiCall apiCall) throws ApiException, IOException {
        String url = apiCall.getUrl();
        try {
            AppLogger.debug("Executing API request: " + url);
            ApiResponse response = executeRequest(apiCall);
            AppLogger.debug("API request success. Result: " + response.toString());
            return response;
        } catch (ApiException e) {
            // Only SESSION_EXPIRED leads to a retry; every other API error propagates at once.
            if (!e.getErrorCode().equals(ApiErrorCode.SESSION_EXPIRED)) {
                throw e;
            }
            // Forcing the expiry makes the ensureSession inside executeRequest post credentials
            // again before the second attempt. The same apiCall object is executed twice, and a
            // failure on the retry propagates with no further attempt.
            invalidateSession();
            AppLogger.warn("Error executing API request: " + url + ". Retrying");
            return executeRequest(apiCall);
        }
    }

    private void invalidateSession() {
        // -1 is earlier than any current time, so the next session check treats the session as
        // expired. The token itself is kept.
        this.sessionStore.setExpirationTime(-1L);
    }

    private ApiResponse executeRequest(ApiCall apiCall) throws ApiException, IOException {
        // The outcome of ensureSession is not checked, so the call runs even if re-authentication
        // failed, and the server's error then decides the result.
        ensureSession();
        return apiCall.execute();
    }

    @Override
    public void login(final String email, final String password, final String company, final DownloadTracker.LoginCallback callback) {
        DownloadTracker.CredentialsProvider provider = new DownloadTracker.CredentialsProvider() {
            @Override
            public String getCredentials() {
                // JSONObject.quote escapes and wraps each value, so quotes or backslashes in the
                // user's input cannot break the JSON body.
                return "{ \"company\":" + JSONObject.quote(company) + ", \"email\":" + JSONObject.quote(email) + ", \"password\":" + JSONObject.quote(password) + "}";
            }
        };
        // The user's credentials become the provider for later re-authentication only if the auth
        // POST succeeds. On failure the previous provider stays in place. The network call and the
        // callback both run on the calling thread.
        if (validateCredentials(provider)) {
            this.credentialsProvider = provider;
            callback.onSuccess();
            return;
        }
        callback.onError(new ApiError() {
            @Override
            public String getMessage() {
                return "Invalid Credentials";
            }
        });
    }

    @Override
    public void ssoLogin(Context context, JSONObject jsonObject, DownloadTracker.ResultCallback callback) {
        String url = StringUtils.resolveUrl(StringUtils.replacePlaceholder(StringUtils.replacePlaceholder(this.configuration.getSsoLoginUrl(), "{projectId}", this.configuration.getProjectId(), true), "{projectId}", this.configuration.getProjectId(), true));
        try {
            // A failure while adding device info is printed, and the request is still sent with
            // whatever fields were added.
            addDeviceInfo(jsonObject, context);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            String response = StringUtils.post(url, jsonObject.toString(), this.connectionFactory);
            // The parsed AccountManager replaces the field, so later purchase and sync calls use
            // the ralsaviaId from this reply.
            this.accountManager = (AccountManager) ApiErrorCode.parse(this.accountManager, response);
            callback.onSuccess(this.accountManager);
        } catch (Exception e) {
            String message = e.getMessage();
            // Only the text after the last colon of the exception message reaches the callback.
            // For example, "IOException: 401: Bad token" yields " Bad token", with the leading
            // space.
            String[] split = message.split(":");
            String reason = split[split.length - 1];
            AppLogger.error("Exception trying to authenticate user: " + reason);
            callback.onError(reason);
        }
    }

    @Override
    public void checkSession(DownloadTracker.LoginCallback callback) {
        AppLogger.debug("Checking session");
        // Valid only when the current time is before the stored expiry and a token exists. This is
        // the same rule ensureSession uses.
        boolean hasValidSession = System.currentTimeMillis() < this.sessionStore.getExpirationTime() && !TextUtils.isEmpty(this.sessionStore.getAuthToken());
        if (hasValidSession) {
            callback.onSuccess();
        } else {
            callback.onError(new ApiError() {
                @Override
                public String getMessage() {
                    // A null message means no token was ever stored. "Session Expired" means a
                    // token exists but its time has passed.
                    if (TextUtils.isEmpty(RalsaviaApiClient.this.sessionStore.getAuthToken())) {
                        return null;
                    }
                    return "Session Expired";
                }
            });
        }
    }

    @Override
    public void logout() {
        AppLogger.debug("Closing session");
        try {
            // A failure here is only logged. The local session is cleared either way, so the
            // device ends up logged out even when offline.
            StringUtils.request(this.configuration.getLogoutUrl(), this.connectionFactory);
        } catch (IOException e) {
            AppLogger.error("Exception trying to send logout info to server: " + e.getMessage());
        }
        // An empty token with expiry 0 fails both parts of the session check, so the next request
        // re-authenticates through the current provider.
        setSession("", 0);
    }

    @Override
    public void ssoLogout(Context context, DownloadTracker.ResultCallback callback) {
        try {
            JSONObject payload = createDevicePayload(context);
            PurchaseDetails purchaseDetails = this.accountManager.getPurchaseDetails();
            // Without purchase details there is no ralsaviaId to put in the logout URL, so nothing
            // is sent and the callback gets "Null account".
            if (purchaseDetails != null) {
                String response = StringUtils.post(StringUtils.replacePlaceholder(this.configuration.getSsoLogoutUrl(), "{ralsaviaId}", purchaseDetails.getRalsaviaId(), true), payload.toString(), this.connectionFactory);
                JSONObject result = new JSONObject(response);
                AppLogger.debug("ssoTryToLogout - ssoLogoutResult " + response);
                if (callback != null) {
                    // A missing "result" field counts as failure, the same as an explicit false.
                    boolean success = result.has("result") ? result.getBoolean("result") : false;
                    if (success) {
                        callback.onSuccess(this.accountManager);
                    } else {
                        callback.onError("Error");
                    }
                }
            } else {
                AppLogger.debug("ssoTryToLogout - Problems trying to logout: Null account");
                if (callback != null) {
                    callback.onError("Null account");
                }
            }
        } catch (JSONException | IOException e) {
            AppLogger.debug("ssoTryToLogout - Problems trying to logout: " + e.getMessage());
            e.printStackTrace();
            // callback may be null throughout; errors are then only logged.
            if (callback != null) {
                callback.onError(e.getMessage());
            }
        }
    }

    private void setSession(String authToken, long expirationTime) {
        // Sets the expiry before the token.
        this.sessionStore.setExpirationTime(expirationTime);
        this.sessionStore.setAuthToken(authToken);
    }

    @Override
    public boolean registerPushToken(Context context, String pushToken) {
        try {
            String url = StringUtils.resolveUrl(StringUtils.replacePlaceholder(this.configuration.getPushRegistrationUrl(), "{projectId}", this.configuration.getProjectId(), true));
            PushRegistration pushRegistration = new PushRegistration();
            FormRequest formRequest = new FormRequest(pushRegistration, url, this.connectionFactory);
            // The body gets deviceId and bundleId from the client's own context field, not from
            // the context argument.
            putDeviceIdentifiers(formRequest.getBody(), this.context);
            formRequest.addParam("pushToken", pushToken);
            try {
                // An API error is printed, and isRegistered is then read from the instance given
                // to FormRequest instead of from a reply. IO and JSON errors return false.
                pushRegistration = (PushRegistration) executeWithRetry(formRequest);
            } catch (ApiException e) {
                e.printStackTrace();
            }
            return pushRegistration.isRegistered();
        } catch (IOException | JSONException e) {
            AppLogger.debug("RegisterPushToken - Problems registering: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void syncSsoLogin(Context context, DownloadTracker.ResultCallback callback) {
        String url;
        try {
            String syncUrl = this.configuration.getSsoSyncLoginUrl();
            // With no sync URL configured, the method returns without a request or a callback.
            if (syncUrl != null) {
                String resolvedUrl = StringUtils.resolveUrl(syncUrl);
                // Legacy device ids are sent only when the feature is enabled and the device has
                // such ids. Otherwise the plain resolved URL is used.
                if (!this.configuration.isLegacyDeviceSyncEnabled() || !StringUtils.hasLegacyDeviceIds(context)) {
                    url = resolvedUrl;
                } else {
                    // The ids are marked as sent before the URL is built or the request runs.
                    StringUtils.markLegacyDeviceIdsSent(context);
                    List<String> legacyDeviceIds = StringUtils.getLegacyDeviceIds(context.getApplicationContext(), this.configuration);
                    StringBuilder sb = new StringBuilder();
                    for (String deviceId : legacyDeviceIds) {
                        sb.append(deviceId).append(",");
                    }
                    // Ids are joined with a trailing comma, so "a","b" gives "a,b,".
                    // appendQueryParameter encodes the value.
                    url = Uri.parse(resolvedUrl).buildUpon().appendQueryParameter("legacyDeviceIds", sb.toString()).build().toString();
                }
                // The current accountManager is passed as the object to fill, and the returned
                // object replaces the field.
                this.accountManager = (AccountManager) executeWithRetry(new ApiRequest(this.accountManager, url, this.imageLoader, false, this.connectionFactory));
                if (callback != null) {
                    callback.onSuccess(this.accountManager);
                }
            }
        } catch (ApiException | IOException e) {
            String message = e.getMessage();
            AppLogger.debug("SyncSSoLogin - Problems syncing: " + message);
            e.printStackTrace();
            if (callback != null) {
                callback.onError(message);
            }
        }
    }

    @Override
    public void syncSso(Context context, DownloadTracker.ResultCallback callback) {
        try {
            // The device payload is built before the URL is checked, so a JSON failure reaches the
            // callback even when no sync URL is configured.
            JSONObject payload = createDevicePayload(context);
            PurchaseDetails purchaseDetails = this.accountManager.getPurchaseDetails();
            String syncUrl = this.configuration.getSsoSyncUrl();
            if (syncUrl != null) {
                // Without purchase details there is no id to put in the sync URL.
                if (purchaseDetails == null) {
                    throw new IllegalStateException("Null account");
                }
                String response = StringUtils.post(StringUtils.replacePlaceholder(syncUrl, "{ralsaviaId}", purchaseDetails.getRalsaviaId(), true), payload.toString(), this.connectionFactory);
                // A null response leaves the account unchanged and does not call the callback.
                if (response != null) {
                    this.accountManager = (AccountManager) ApiErrorCode.parse(this.accountManager, response);
                    if (callback != null) {
                        callback.onSuccess(this.accountManager);
                    }
                }
            }
        } catch (JSONException | ApiException | IOException | IllegalStateException e) {
            String message = e.getMessage();
            AppLogger.debug("SyncSSo - Problems syncing: " + message);
            e.printStackTrace();
            if (callback != null) {
                callback.onError(message);
            }
        }
    }

    @Override
    public PurchasedTransactionList getPurchaseByStoreTransaction(Context context, String storeTransactionId, String issueUniqueId) throws ApiException, IOException {
        PurchasedTransactionList purchasedTransactionList = new PurchasedTransactionList();
        // Sent directly with StringUtils.post, not executeWithRetry, so the session is not checked
        // beforehand and an expired session is not retried.
        String url = StringUtils.resolveUrl(StringUtils.replacePlaceholder(this.configuration.getTransactionPurchaseUrl(), "{storeTransactionId}", storeTransactionId, true));
        JSONObject payload = null;
        try {
            payload = createDevicePayload(context);
            payload.put("issueUniqueId", issueUniqueId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // parse fills the list from the reply and can throw ApiException, which propagates to the
        // caller.
        ApiErrorCode.parse(purchasedTransactionList, StringUtils.post(url, payload.toString(), this.connectionFactory));
        return purchasedTransactionList;
    }

    @Override
    public PurchasedTransactionList redeemCoupon(Context context, String couponCode) throws ApiException, IOException {
        PurchasedTransactionList purchasedTransactionList = new PurchasedTransactionList();
        // Like getPurchaseByStoreTransaction, this bypasses the session check and retry. It sends
        // the coupon with PUT instead of POST.
        String url = StringUtils.resolveUrl(StringUtils.replacePlaceholder(this.configuration.getCouponUrl(), "{projectId}", this.configuration.getProjectId(), true));
        PurchaseDetails purchaseDetails = this.accountManager.getPurchaseDetails();
        if (purchaseDetails == null) {
            // A missing account is reported as an ApiException with UNKNOWN, before any request is
            // made.
            throw new ApiException(ApiErrorCode.UNKNOWN, "Null account");
        }
        JSONObject payload = null;
        try {
            payload = createDevicePayload(context);
            payload.put("couponCode", couponCode);
            payload.put("ralsaviaId", purchaseDetails.getRalsaviaId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiErrorCode.parse(purchasedTransactionList, StringUtils.put(url, payload.toString(), this.connectionFactory));
        return purchasedTransactionList;
    }

    @Override
    public PurchasedTransactionList getPurchasesByDevice(Context context, int startIndex) throws IOException {
        PurchasedTransactionList purchasedTransactionList = new PurchasedTransactionList();
        String url = appendQueryParams(StringUtils.resolveUrl(StringUtils.replacePlaceholder(StringUtils.replacePlaceholder(this.configuration.getDevicePurchasesUrl(), "{projectId}", this.configuration.getProjectId(), true), "{deviceId}", StringUtils.getDeviceId(context), true)), "startIndex=" + startIndex);
        try {
            // API errors are printed and an empty list is returned. Only IO errors reach the
            // caller.
            purchasedTransactionList = (PurchasedTransactionList) executeWithRetry(new ApiRequest(purchasedTransactionList, url, this.imageLoader, false, this.connectionFactory));
        } catch (ApiException e) {
            e.printStackTrace();
        }
        return purchasedTransactionList;
    }

    @Override
    public PurchasedTransactionList getPurchases(Activity activity, int startIndex) throws ApiException, IOException {
        PurchasedTransactionList purchasedTransactionList = new PurchasedTransactionList();
        // projectId is filled before resolveUrl, and ralsaviaId after it. startIndex is appended
        // last, for example "...?startIndex=40".
        String url = appendQueryParams(StringUtils.replacePlaceholder(StringUtils.resolveUrl(StringUtils.replacePlaceholder(this.configuration.getAccountPurchasesUrl(), "{projectId}", this.configuration.getProjectId(), true)), "{ralsaviaId}", this.accountManager.getPurchaseDetails().getRalsaviaId(), true), "startIndex=" + startIndex);
        try {
            purchasedTransactionList = (PurchasedTransactionList) executeWithRetry(new ApiRequest(purchasedTransactionList, url, this.imageLoader, false, this.connectionFactory));
        } catch (ApiException e) {
            // An invalid ralsaviaId is handled here and an empty list is returned. Every other API
            // error is rethrown.
            if (e.getErrorCode().equals(ApiErrorCode.INVALID_RALSAVIA_ID)) {
                AppLogger.warn("Error executing API request: " + url + ". The ralsaviaId is not valid");
                // Recovery starts, but the empty list is returned straight away; any re-login
                // finishes later through the SSO view's callbacks.
                handleInvalidRalsaviaId(activity);
            } else {
                throw e;
            }
        }
        return purchasedTransactionList;
    }

    /**
     * Non-SSO accounts are cleared at once. For SSO accounts a login view opens once its page has
     * loaded. Success re-runs ssoLogin, which replaces accountManager. Cancel, failure or any
     * error clears the account.
     */
    private void handleInvalidRalsaviaId(final Activity activity) {
        if (!this.accountManager.getPurchaseDetails().isSsoAccount()) {
            this.accountManager.clearAccount();
        } else {
            new SsoLoginView(activity, new SsoLoginListener() {
                @Override
                public void onPageFinished(SsoLoginView loginView) {
                    loginView.show();
                }

                @Override
                public void onCancel() {
                    RalsaviaApiClient.this.accountManager.clearAccount();
                }

                @Override
                public void onSuccess(JSONObject data) {
                    JSONObject payload = RalsaviaApiClient.this.accountManager.buildSsoPayload(data);
                    try {
                        RalsaviaApiClient.this.ssoLogin(activity, payload, new DownloadTracker.ResultCallback() {
                            @Override
                            public void onSuccess(AccountManager result) {
                            }

                            @Override
                            public void onError(String reason) {
                                RalsaviaApiClient.this.accountManager.clearAccount();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        RalsaviaApiClient.this.accountManager.clearAccount();
                    }
                }

                @Override
                public void onFailure(JSONObject data) {
                    RalsaviaApiClient.this.accountManager.clearAccount();
                }
            }).start();
        }
    }

    @Override
    public PurchasedTransactionList getStorePurchases(JSONObject payload, int startIndex) throws ApiException, IOException {
        PurchasedTransactionList purchasedTransactionList = new PurchasedTransactionList();
        // Bypasses the session check and retry in the same way as the other purchase POSTs.
        String url = appendQueryParams(StringUtils.resolveUrl(StringUtils.replacePlaceholder(this.configuration.getStorePurchasesUrl(), "{projectId}", this.configuration.getProjectId(), true)), "startIndex=" + startIndex);
        PurchaseDetails purchaseDetails = this.accountManager.getPurchaseDetails();
        try {
            // The caller's payload object is changed in place: deviceId, bundleId, storeType and
            // ralsaviaId are added to it.
            putDeviceIdentifiers(payload, this.context);
            payload.put("storeType", StringUtils.getStoreType());
            payload.put("ralsaviaId", purchaseDetails.getRalsaviaId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiErrorCode.parse(purchasedTransactionList, StringUtils.post(url, payload.toString(), this.connectionFactory));
        return purchasedTransactionList;
    }

    /**
     * The result has the shape {"payload":{"deviceId","bundleId"},"deviceId"}, so deviceId appears
     * both nested and at the top level.
     */
    private JSONObject createDevicePayload(Context context) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        addDeviceInfo(jsonObject, context);
        return jsonObject;
    }

    private void addDeviceInfo(JSONObject jsonObject, Context context) throws JSONException {
        JSONObject payload = new JSONObject();
        putDeviceIdentifiers(payload, context);
        jsonObject.put("payload", payload);
        jsonObject.put("deviceId", StringUtils.getDeviceId(context));
    }

    /**
     * Writes deviceId and bundleId into the given object, overwriting any earlier values under
     * those keys.
     */
    private void putDeviceIdentifiers(JSONObject jsonObject, Context context) throws JSONException {
        jsonObject.put("deviceId", StringUtils.getDeviceId(context));
        jsonObject.put("bundleId", StringUtils.getBundleId());
    }

    @Override
    public void loadGallery(final String galleryId, final ContentLoader.GalleryCallback callback) {
        // Runs off the calling thread, so the callback fires on an executor thread.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                String title;
                String url = null;
                String galleryUrl = StringUtils.formatUrl(StringUtils.replacePlaceholder(StringUtils.replacePlaceholder(RalsaviaApiClient.this.configuration.getGalleryUrl(), "{projectId}", RalsaviaApiClient.this.configuration.getProjectId(), true), "{galleryId}", galleryId, true), true);
                try {
                    GalleryResponse galleryResponse = new GalleryResponse();
                    // Only the first gallery item is used. An exception from the request or from
                    // reading that item ends in the catch with null url and title.
                    GalleryItem galleryItem = ((GalleryResponse) RalsaviaApiClient.this.executeWithRetry(new ApiRequest(galleryResponse, galleryUrl, RalsaviaApiClient.this.imageLoader, true, RalsaviaApiClient.this.connectionFactory))).getItems().get(0);
                    if (galleryItem != null) {
                        url = galleryItem.getUrl();
                        title = galleryItem.getTitle();
                    } else {
                        title = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    title = null;
                }
                // Always called exactly once, with nulls when the gallery could not be read.
                callback.onGalleryLoaded(url, title);
            }
        });
    }

    @Override
    public StoreOffers getStoreOffers(int startAt) throws ApiException, IOException {
        StoreOffers storeOffers = new StoreOffers();
        String url = StringUtils.resolveUrl(StringUtils.replacePlaceholder(this.configuration.getStoreOffersUrl(), "{projectId}", this.configuration.getProjectId(), true));
        // startAt is sent as the startIndex query parameter.
        return (StoreOffers) executeWithRetry(new ApiRequest(storeOffers, appendQueryParams(url, "startIndex=" + startAt), this.imageLoader, true, this.connectionFactory));
    }

    @Override
    public void forceAuthToken(String authToken) {
        AppLogger.debug("Forcing auth token");
        // An expiry of Long.MAX_VALUE keeps the token valid for every session check until logout
        // clears it or a SESSION_EXPIRED reply resets the expiry to -1.
        setSession(authToken, Long.MAX_VALUE);
    }

    @Override
    public UserProfile getUserProfile(boolean checkSession) throws ApiException, IOException {
        UserProfile userProfile = new UserProfile();
        // The caller's checkSession flag becomes the last ApiRequest argument.
        return (UserProfile) executeWithRetry(new ApiRequest(userProfile, StringUtils.resolveUrl(StringUtils.replacePlaceholder(this.configuration.getUserProfileUrl(), "{projectId}", this.configuration.getProjectId(), true)), this.imageLoader, true, this.connectionFactory, checkSession));
    }

    @Override
    public ChannelList getChannel(int channelId, boolean checkSession) throws ApiException, IOException {
        ChannelList channelList = new ChannelList();
        // Fills projectId and then channelId in the channel template before resolving it.
        return (ChannelList) executeWithRetry(new ApiRequest(channelList, StringUtils.resolveUrl(StringUtils.replacePlaceholder(StringUtils.replacePlaceholder(this.configuration.getChannelUrl(), "{projectId}", this.configuration.getProjectId(), true), "{channelId}", String.valueOf(channelId), true)), this.imageLoader, true, this.connectionFactory, checkSession));
    }

    @Override
    public ChannelList getChannelUnauthenticated(int channelId) throws ApiException, IOException {
        ChannelList channelList = new ChannelList();
        // Same URL as getChannel, but built with false as the fourth argument and without the
        // sixth.
        return (ChannelList) executeWithRetry(new ApiRequest(channelList, StringUtils.resolveUrl(StringUtils.replacePlaceholder(StringUtils.replacePlaceholder(this.configuration.getChannelUrl(), "{projectId}", this.configuration.getProjectId(), true), "{channelId}", String.valueOf(channelId), true)), this.imageLoader, false, this.connectionFactory));
    }

    @Override
    public ChannelList getChannelByUrl(String url, boolean checkSession) throws ApiException, IOException {
        ChannelList channelList = new ChannelList();
        // The caller's URL is used as given, as in getPublicationFromUrl.
        return (ChannelList) executeWithRetry(new ApiRequest(channelList, url, this.imageLoader, true, this.connectionFactory, checkSession));
    }

    private void prefetchCatalogImages(Catalog catalog) {
        for (CatalogEntry catalogEntry : catalog.getContent().getEntries()) {
            String imageUrl = catalogEntry.getImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                // Entries without an image URL are skipped. The prefetch is given a null callback.
                this.imageLoader.prefetch(imageUrl, null);
            }
        }
    }

    /**
     * Returns true straight away while the session is valid. Otherwise it returns whether posting
     * the current provider's credentials succeeded, and on success the new session has been
     * written to sessionStore.
     */
    private boolean ensureSession() {
        AppLogger.debug("Checking session");
        boolean hasValidSession = System.currentTimeMillis() < this.sessionStore.getExpirationTime() && !TextUtils.isEmpty(this.sessionStore.getAuthToken());
        DownloadTracker.CredentialsProvider provider = this.credentialsProvider;
        return !hasValidSession ? validateCredentials(provider) : hasValidSession;
    }

    private boolean validateCredentials(DownloadTracker.CredentialsProvider provider) {
        try {
            // The auth reply is parsed into sessionStore. Errors from getCredentials, the POST or
            // parsing all end in the catch and give false.
            ApiErrorCode.parse(this.sessionStore, StringUtils.post(this.configuration.getAuthUrl(), provider.getCredentials(), this.connectionFactory));
            return true;
        } catch (IOException | ApiException e) {
            AppLogger.error("Exception trying to validate credentials: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void reportPurchase(final Context context, String publicationId, String issueId, String storeTransactionId, String userEmail, String username) {
        String reportUrl = this.configuration.getPurchaseReportUrl();
        // With no report URL configured, nothing is sent. Failures are only printed, and the
        // caller gets no signal either way.
        if (reportUrl != null) {
            String url = StringUtils.resolveUrl(StringUtils.replacePlaceholder(reportUrl, "{projectId}", this.configuration.getProjectId(), true));
            JSONObject report = new JSONObject();
            try {
                report.put("publicationId", publicationId);
                report.put("issueId", issueId);
                report.put("deviceId", StringUtils.getDeviceId(context));
                report.put("storeTransactionId", storeTransactionId);
                report.put("userEmail", userEmail);
                report.put("username", username);
                StringUtils.post(url, report.toString(), this.connectionFactory);
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void track(Context context, String publicationId, String issueId, String issueTitle, String productId, String signature) {
        String reportUrl = this.configuration.getDownloadReportUrl();
        // As with purchase reports, nothing is sent without a configured URL, and failures are
        // only printed. A null productId or signature leaves that field out of the report.
        if (reportUrl != null) {
            String url = StringUtils.resolveUrl(reportUrl);
            JSONObject report = new JSONObject();
            try {
                report.put("publicationId", publicationId);
                report.put("issueId", issueId);
                report.put("issueTitle", issueTitle);
                report.put("productId", productId);
                report.put("signature", signature);
                // The device id is added last, and the report is posted as one JSON body.
                report.put("deviceId", StringUtils.getDeviceId(context));
                StringUtils.post(url, report.toString(), this.connectionFactory);
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isLoading() {
        // True while any loadPageImage task has been submitted but has not yet reached its
        // callback.
        return pageImageLoads.get() > 0;
    }

    @Override
    public void loadPageImage(final String issueId, final String publicationId, final int pageNumber, final ContentLoader.PageImageCallback callback) {
        // Incremented before submission, so isLoading reports true as soon as this method returns.
        pageImageLoads.incrementAndGet();
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                String urlTemplate = RalsaviaApiClient.this.configuration.getPageImageUrl();
                // An empty template skips the download and goes straight to the error callback.
                if (!TextUtils.isEmpty(urlTemplate)) {
                    String issueUrl = StringUtils.replacePlaceholder(StringUtils.replacePlaceholder(urlTemplate, "{publicationId}", publicationId, true), "{issueId}", issueId, true);
                    // Fills publicationId, issueId and pageNumber, then sets {size} to "large" and
                    // appends the token. For example, page 3 ends in "...&accessToken=<token>",
                    // which relies on the template already having a query.
                    String imageUrl = StringUtils.replacePlaceholder(StringUtils.replacePlaceholder(issueUrl, "{pageNumber}", "" + pageNumber, true), "{size}", "large", false) + "&accessToken=" + RalsaviaApiClient.this.sessionStore.getAuthToken();
                    try {
                        Bitmap bitmap = ImageLoader.getInstance().loadBitmap(imageUrl, true, true);
                        if (bitmap != null) {
                            // The counter is lowered before the callback, so isLoading already
                            // reflects this load when the callback runs.
                            pageImageLoads.decrementAndGet();
                            callback.onImageLoaded(bitmap);
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // A null bitmap, an IOException or an empty template all end here. The count is
                // lowered once and the error callback fires.
                pageImageLoads.decrementAndGet();
                callback.onImageError();
            }
        });
    }
}
