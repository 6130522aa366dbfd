/*
 * Builds every app-wide service once in onCreate, in an order where each constructor finds what it
 * needs already made, and keeps them in fields that the getters and the ReaderContext methods hand
 * out. It tracks the current activity through the lifecycle hooks and uses it to open issues and
 * links and to dismiss dialogs. Static helpers go through the single instance set at the top of
 * onCreate; the lifecycle and pixel helpers do nothing or fall back while that instance is still
 * null. Fonts are cached in one shared map, and start and stop register and remove a connectivity
 * receiver.
 */
package com.ralsavia.reader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralsavia.actions.ResourceCache;
import com.ralsavia.billing.services.BillingService;
import com.ralsavia.paperlitcore.api.DownloadTracker;
import com.ralsavia.paperlitcore.api.RalsaviaApiClient;
import com.ralsavia.paperlitcore.configuration.AppConfiguration;
import com.ralsavia.paperlitcore.configuration.ThemeManager;
import com.ralsavia.paperlitcore.content.ContentProvider;
import com.ralsavia.paperlitcore.domain.AccountManager;
import com.ralsavia.paperlitcore.domain.SessionStore;
import com.ralsavia.reader.activity.PPBrowserActivity;
import com.ralsavia.reader.activity.PPGalleryActivity;
import com.ralsavia.reader.activity.PPImageGalleryActivity;
import com.ralsavia.reader.activity.folioreader.FolioReader;
import com.ralsavia.reader.advertising.manager.AdvManager;
import com.ralsavia.reader.advertising.provider.AdProvider;
import com.ralsavia.reader.concurrency.executors.BackgroundExecutor;
import com.ralsavia.reader.concurrency.executors.MainThreadExecutor;
import com.ralsavia.reader.exception.ReaderException;
import com.ralsavia.reader.listener.ReaderListener;
import com.ralsavia.reader.listener.ResultListener;
import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.model.ReaderModel;
import com.ralsavia.reader.model.User;
import com.ralsavia.reader.model.archive.ArchiveStatusChecker;
import com.ralsavia.reader.model.archive.ArchiveType;
import com.ralsavia.reader.model.archive.IssueDatabase;
import com.ralsavia.reader.model.archive.RemoteClient;
import com.ralsavia.reader.model.archive.RemoteIssuesArchive;
import com.ralsavia.reader.model.bookmark.BookmarkList;
import com.ralsavia.reader.model.config.ConfigStore;
import com.ralsavia.reader.model.data.DataStore;
import com.ralsavia.reader.model.issue.IssueLoader;
import com.ralsavia.reader.model.issue.IssueLoaderFactory;
import com.ralsavia.reader.model.issue.IssueRepository;
import com.ralsavia.reader.model.issue.PPIssue;
import com.ralsavia.reader.pdf.PPPdfReaderActivity;
import com.ralsavia.reader.pdf.PdfReaderDelegate;
import com.ralsavia.reader.pdf.PdfReaderDispatcher;
import com.ralsavia.reader.receiver.AppReceiver;
import com.ralsavia.reader.tracking.ReaderTracker;
import com.ralsavia.reader.tracking.Tracker;
import com.ralsavia.reader.util.AppHelper;
import com.ralsavia.reader.util.PushNotifier;
import com.ralsavia.reader.util.ReaderObserver;
import com.ralsavia.reader.util.StateManager;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.feature.FeatureManager;
import com.ralsavia.reader.util.loader.ImageLoader;
import com.ralsavia.reader.util.ui.BrowserIconLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * The application: creates the app-wide services once, hands them out, and offers the static
 * helpers the activities use (links, lifecycle hooks, dp to px, main thread, orientation).
 */
public class ReaderApp extends Application implements ReaderContext {

    /**
     * Device class as StringUtils.getDeviceType(..) reports it.
     */
    public enum AppSettings {
        DISPLAY_PHONE,
        DISPLAY_TABLET
    }

    /**
     * Display class as StringUtils.getDisplayType(..) reports it.
     */
    public enum DisplayType {
        DISPLAY_PHONE,
        DISPLAY_TABLET
    }

    private static final String TAG = "Ralsavia";
    /**
     * Asset folder prefix that loadAssetTypeface puts before each font name.
     */
    private static final String FONTS_DIR = "fonts/";
    /**
     * Bound to the main looper at class load, so posting works from any thread, even before
     * onCreate.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Set first thing in onCreate; the static helpers see null before that.
     */
    private static ReaderApp instance;

    // Filled by ReaderMembersInjector.
    StateManager stateManager;
    AppReceiver receiver;
    /**
     * Fully qualified because the nested enum AppSettings hides the package's AppSettings class
     * inside ReaderApp.
     */
    com.ralsavia.reader.AppSettings settings;

    private AppConfiguration configuration;
    private SessionStore sessionStore;
    private BackgroundExecutor backgroundExecutor;
    private MainThreadExecutor mainThreadExecutor;
    private RalsaviaApiClient apiClient;
    private ContentProvider contentProvider;
    private ThemeManager themeManager;
    private Tracker tracker;
    private ReaderTracker readerTracker;
    private BillingService billingService;
    private ResourceCache resourceCache;
    private BrowserIconLoader iconLoader;
    private PushNotifier pushNotifier;
    private IssueDatabase database;
    private RemoteClient remoteClient;
    private RemoteIssuesArchive archive;
    private IssueRepository issueDetails;
    private BookmarkList bookmarks;
    private AdvManager advertising;
    private AdProvider adProvider;
    private AppHelper appHelper;
    private FeatureManager featureManager;
    private ReaderModel readerModel;
    private DataStore dataStore;
    private ConfigStore configStore;

    /**
     * Shared cache for file fonts, keyed by absolute path, and asset fonts, keyed by name or
     * name-style. Asset misses are stored as null so the assets are not probed again. It is always
     * accessed under its own lock.
     */
    private final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();
    private final List<ReaderListener> listeners = new CopyOnWriteArrayList<ReaderListener>();
    private final List<ReaderObserver> observers = new CopyOnWriteArrayList<ReaderObserver>();
    /**
     * Weak so that a finished activity can be collected; it starts empty, so get() returns null
     * until an activity starts.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    /**
     * Volatile so that a write is seen by reads on other threads; getFolioId copies it once before
     * its null check.
     */
    private volatile PPIssue currentIssue;
    /**
     * Guarded by the synchronized start and stop, so the receiver is registered at most once at a
     * time.
     */
    private boolean started;
    /**
     * -1 means no forced orientation; any other value is an ActivityInfo orientation that
     * onActivityCreate applies.
     */
    private int orientation = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so any call to getInstance during the steps below already sees
        // this object.
        instance = this;

        // Injection must come first: start() at the end registers the injected receiver, which
        // would otherwise be null. Each provider builds a fresh object on every get().
        ReaderMembersInjector.create(
                new Provider<StateManager>() {
                    @Override
                    public StateManager get() {
                        return new StateManager();
                    }
                },
                new Provider<AppReceiver>() {
                    @Override
                    public AppReceiver get() {
                        return new AppReceiver();
                    }
                },
                new Provider<com.ralsavia.reader.AppSettings>() {
                    @Override
                    public com.ralsavia.reader.AppSettings get() {
                        return new com.ralsavia.reader.AppSettings();
                    }
                }).injectMembers(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Must come before the API client, which takes ApplicationState.getInstance() as an
        // argument.
        ApplicationState.create(this, metrics, display);

        configuration = new AppConfiguration(this);
        sessionStore = new SessionStore(this);
        AccountManager accountManager = AccountManager.getInstance(this);
        ImageLoader imageLoader = ImageLoader.getInstance();
        backgroundExecutor = new BackgroundExecutor();
        mainThreadExecutor = new MainThreadExecutor();
        apiClient = new RalsaviaApiClient(this, accountManager, sessionStore, configuration, imageLoader,
                ApplicationState.getInstance(), backgroundExecutor);
        contentProvider = new ContentProvider(configuration);
        themeManager = new ThemeManager(this, configuration);
        billingService = new BillingService(this);
        resourceCache = new ResourceCache();
        iconLoader = new BrowserIconLoader(getResources(), getAssets());
        pushNotifier = new PushNotifier(this);
        tracker = new Tracker(this);
        readerTracker = new ReaderTracker();

        database = new IssueDatabase(this);
        remoteClient = new RemoteClient();
        archive = new RemoteIssuesArchive(this);
        // The providers read the fields when get() is called, not now. apiClient,
        // backgroundExecutor, mainThreadExecutor and contentProvider are all set above, so loaders
        // never receive null. Loaders get no member injection (noOp).
        issueDetails = new IssueRepository(new IssueLoaderFactory(
                MembersInjectors.<IssueLoader>noOp(),
                new Provider<DownloadTracker>() {
                    @Override
                    public DownloadTracker get() {
                        return apiClient;
                    }
                },
                new Provider<ImageLoader>() {
                    @Override
                    public ImageLoader get() {
                        return ImageLoader.getInstance();
                    }
                },
                new Provider<BackgroundExecutor>() {
                    @Override
                    public BackgroundExecutor get() {
                        return backgroundExecutor;
                    }
                },
                new Provider<MainThreadExecutor>() {
                    @Override
                    public MainThreadExecutor get() {
                        return mainThreadExecutor;
                    }
                },
                new Provider<ContentProvider>() {
                    @Override
                    public ContentProvider get() {
                        return contentProvider;
                    }
                }));
        bookmarks = new BookmarkList(this);
        advertising = new AdvManager();
        adProvider = new AdProvider();
        appHelper = new AppHelper();
        featureManager = new FeatureManager();
        readerModel = new ReaderModel();
        dataStore = new DataStore();
        configStore = new ConfigStore();

        PdfReaderDispatcher.setDelegate(new PdfReaderDelegate());

        // Runs last, once every service above exists.
        start();
    }

    // ---- static helpers

    public static ReaderApp getInstance() {
        return instance;
    }

    public static ReaderContext getReaderContext() {
        return instance;
    }

    /**
     * Opens a link the way the web content expects: web links in the in-app browser (galleries in
     * their own activities), anything else (mail, phone, store...) through the system.
     */
    public static void openLink(Context context, String link) {
        // Null or empty links are ignored.
        if (TextUtils.isEmpty(link)) {
            return;
        }
        Uri uri = Uri.parse(link);
        // Lower-cased so that "HTTPS" also matches; a link without a scheme gets "" and goes to
        // the system.
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "";
        Intent intent;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            String path = uri.getPath() != null ? uri.getPath() : "";
            // The checks run in this order, so a path ending in content.json goes to the image
            // gallery even if it also contains pubsgallery. For example, the path /a/pubsgallery/7
            // opens PPGalleryActivity with the full link in original_url.
            if (path.endsWith("json.html") || path.endsWith("content.json")) {
                intent = new Intent(Intent.ACTION_VIEW, uri, context, PPImageGalleryActivity.class);
            } else if (path.contains("pubsgallery")) {
                intent = new Intent(Intent.ACTION_VIEW, uri, context, PPGalleryActivity.class);
                intent.putExtra("original_url", link);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri, context, PPBrowserActivity.class);
            }
            // Tells the opened activity which class opened it.
            intent.putExtra("SENDER", context.getClass().getName());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        // Starting an activity from a non-Activity context, such as the application, needs a new
        // task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // A link that no app can handle is only logged and never thrown to the caller.
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Log.w(TAG, "ReaderApp.openLink - no activity for " + link, e);
        }
    }

    public static void onActivityResumed(Activity activity) {
        if (instance != null) {
            instance.onActivityResume(activity);
        }
    }

    public static void onActivityPaused(Activity activity) {
        if (instance != null) {
            instance.onActivityPause(activity);
        }
    }

    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int toPixels(int dp) {
        // Before onCreate the system metrics are used. For example, dp 3 at density 1.5 gives 4.5,
        // which rounds to 5.
        DisplayMetrics metrics = instance != null
                ? instance.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }

    /**
     * Posts the task to the main thread, even when called on it.
     */
    public static void runOnMain(Runnable task) {
        // Because the task is always queued, it runs only after the calling code has returned.
        MAIN_HANDLER.post(task);
    }

    /**
     * Runs the task at once on the main thread, or posts it there from any other thread.
     */
    public static void runOnUiThread(Runnable task) {
        // Compares loopers, so a call on the main thread runs inline, before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN_HANDLER.post(task);
        }
    }

    /**
     * Requests the first orientation on tablets and the second on phones (ActivityInfo values).
     */
    public static void applyOrientation(Activity activity, int tabletOrientation, int phoneOrientation) {
        // Any display type other than DISPLAY_PHONE counts as a tablet.
        boolean tablet = StringUtils.getDisplayType(activity) != DisplayType.DISPLAY_PHONE;
        activity.setRequestedOrientation(tablet ? tabletOrientation : phoneOrientation);
    }

    /**
     * Remote when the configuration has the remote archive's get command, local otherwise.
     */
    public static ArchiveType getArchiveType() throws ReaderException {
        AppConfig config = AppConfig.getInstance();
        // Throws rather than guessing when no configuration has been loaded.
        if (config == null) {
            throw new ReaderException("No configuration to read the archive type from");
        }
        // A null URL and an empty URL both mean a local archive.
        return TextUtils.isEmpty(config.getCommandUrl("remote-archive-url-get"))
                ? ArchiveType.LOCAL_ARCHIVE
                : ArchiveType.REMOTE_ARCHIVE;
    }

    public static AppSettings getAppSettings() {
        // Passes null to StringUtils when called before onCreate.
        return StringUtils.getDeviceType(instance);
    }

    // ---- app-wide services

    public AppConfiguration getConfiguration() {
        return configuration;
    }

    public BackgroundExecutor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public MainThreadExecutor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    public RalsaviaApiClient getApiClient() {
        return apiClient;
    }

    public ContentProvider getContentProvider() {
        return contentProvider;
    }

    public ThemeManager getThemeManager() {
        return themeManager;
    }

    public Tracker getTracker() {
        return tracker;
    }

    public ReaderTracker getReaderTracker() {
        return readerTracker;
    }

    public BillingService getBillingService() {
        return billingService;
    }

    public ResourceCache getResourceCache() {
        return resourceCache;
    }

    public BrowserIconLoader getIconLoader() {
        return iconLoader;
    }

    public IssueDatabase getDatabase() {
        return database;
    }

    public RemoteClient getRemoteClient() {
        return remoteClient;
    }

    public IssueRepository getIssueDetails() {
        return issueDetails;
    }

    public BookmarkList getBookmarks() {
        return bookmarks;
    }

    public String getAppName() {
        // Reads the label from the manifest through the package manager.
        ApplicationInfo info = getApplicationInfo();
        return getPackageManager().getApplicationLabel(info).toString();
    }

    // ---- ReaderContext

    @Override
    public Typeface getTypeface(int typefaceId) {
        // typefaceId is a Typeface style constant, such as Typeface.BOLD.
        return Typeface.defaultFromStyle(typefaceId);
    }

    @Override
    public Typeface getTypeface(File fontFile) {
        String key = fontFile.getAbsolutePath();
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(key);
            // A missing file returns Typeface.DEFAULT without being cached, so a file written
            // later is picked up on the next call.
            if (typeface == null && fontFile.exists()) {
                typeface = Typeface.createFromFile(fontFile);
                typefaces.put(key, typeface);
            }
            return typeface != null ? typeface : Typeface.DEFAULT;
        }
    }

    /**
     * Looks for assets/fonts/&lt;name&gt;-&lt;style&gt;.ttf (or .otf); without one, the system font of
     * that name in the style ("bold", "italic", "bolditalic", anything else normal).
     */
    @Override
    public Typeface getTypeface(String fontName, String fontStyle) {
        String style = fontStyle != null ? fontStyle.toLowerCase(Locale.US) : "";
        // Only the style is lower-cased. For example, ("Serif", "Bold") tries
        // fonts/Serif-bold.ttf, then fonts/Serif-bold.otf, then Typeface.create("Serif", BOLD).
        String assetName = TextUtils.isEmpty(style) ? fontName : fontName + "-" + style;
        Typeface typeface = loadAssetTypeface(assetName);
        if (typeface == null) {
            int styleId = Typeface.NORMAL;
            if (style.equals("bold")) {
                styleId = Typeface.BOLD;
            } else if (style.equals("italic")) {
                styleId = Typeface.ITALIC;
            } else if (style.equals("bolditalic") || style.equals("bold-italic")) {
                styleId = Typeface.BOLD_ITALIC;
            }
            typeface = Typeface.create(fontName, styleId);
        }
        return typeface;
    }

    @Override
    public Typeface getTypeface(String fontName) {
        return getTypeface(fontName, null);
    }

    private Typeface loadAssetTypeface(String name) {
        synchronized (typefaces) {
            // Uses containsKey rather than get, so a cached null (no such asset) also returns at
            // once.
            if (typefaces.containsKey(name)) {
                return typefaces.get(name);
            }
            Typeface typeface = null;
            String[] candidates = {FONTS_DIR + name + ".ttf", FONTS_DIR + name + ".otf"};
            for (String path : candidates) {
                // The .ttf file wins when both exist.
                if (assetExists(path)) {
                    typeface = Typeface.createFromAsset(getAssets(), path);
                    break;
                }
            }
            typefaces.put(name, typeface);
            return typeface;
        }
    }

    private boolean assetExists(String path) {
        try {
            // Opening the asset is the existence test; the stream is closed at once.
            getAssets().open(path).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public AppHelper getAppHelper() {
        return appHelper;
    }

    @Override
    public BookmarkList createBookmarkList(List<String> list, List<String> list2) {
        // The app keeps one bookmark list, saved across restarts.
        return bookmarks;
    }

    /**
     * Applies the orientation set through setOrientation, if any.
     */
    @Override
    public void onActivityCreate(Activity activity) {
        if (orientation != -1) {
            activity.setRequestedOrientation(orientation);
        }
    }

    @Override
    public void onActivityStart(Activity activity) {
        // Also set on start, so an activity is current before it resumes.
        currentActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityResume(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
        // Paired with endSession in onActivityPause.
        tracker.startSession(activity);
    }

    @Override
    public void onActivityPause(Activity activity) {
        // The activity stays current while paused: dialogs and titles still go to it until another
        // one starts.
        tracker.endSession(activity);
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        // Clears only if the destroyed activity is still current, so a late destroy of an older
        // activity does not drop the newer one.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<Activity>(null);
        }
    }

    @Override
    public void showToast(final Context context, final int messageResId) {
        // Toasts need a looper thread, so this goes through runOnUiThread; it uses the caller's
        // context.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the application context, so the toast shows even when no activity is
                // current.
                Toast.makeText(ReaderApp.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void startRequest(Context context, String productId, String issueId, ResultListener listener) {
        // The billing stand-in has no store to buy from: nothing is purchased.
        Log.w(TAG, "ReaderApp.startRequest - no store for " + productId + " of issue " + issueId);
    }

    /**
     * Sent as one event whose value is a JSON object of the non-empty details.
     */
    @Override
    public void trackEvent(Context context, String eventName, String category, String action, String label, String issueId, String pageId) {
        // For example, category "menu", action null and label "" send {"category":"menu"}; with
        // every detail empty, the value is {}.
        JSONObject details = new JSONObject();
        try {
            putIfPresent(details, "category", category);
            putIfPresent(details, "action", action);
            putIfPresent(details, "label", label);
            putIfPresent(details, "issueId", issueId);
            putIfPresent(details, "pageId", pageId);
        } catch (JSONException e) {
            Log.w(TAG, "ReaderApp.trackEvent - " + e.getMessage());
        }
        tracker.trackEvent(eventName, details.toString());
    }

    private static void putIfPresent(JSONObject json, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            json.put(key, value);
        }
    }

    @Override
    public void setFolioReader(FolioReader folioReader) {
        // Nothing in the app reads it back.
    }

    @Override
    public void addListener(ReaderListener listener) {
        // A listener is stored at most once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(ReaderListener listener) {
        listeners.remove(listener);
    }

    /**
     * The listener added last, or null.
     */
    @Override
    public ReaderListener getListener() {
        int size = listeners.size();
        // Listeners are appended, so the newest one sits at the end.
        return size > 0 ? listeners.get(size - 1) : null;
    }

    @Override
    public void registerObserver(ReaderObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void unregisterObserver(ReaderObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void setCurrentIssue(PPIssue issue) {
        currentIssue = issue;
    }

    @Override
    public PPIssue getCurrentIssue() {
        return currentIssue;
    }

    /**
     * Makes the issue current and opens it in the reader.
     */
    @Override
    public void openIssue(PPIssue issue, String source, String pageId, String extra) {
        // Made current before the reader starts, so getCurrentIssue and getFolioId return it
        // there. The issue must not be null.
        setCurrentIssue(issue);
        Intent intent = new Intent(this, PPPdfReaderActivity.class);
        intent.putExtra(PPPdfReaderActivity.READER_INTENT_ISSUE_ID, issue.getIssueId());
        intent.putExtra(PPPdfReaderActivity.READER_INTENT_PUBLICATION_ID, issue.getPublicationId());
        intent.putExtra(PPPdfReaderActivity.READER_INTENT_PAGE_ID, pageId);
        // Started from the current activity so that the reader joins its task; starting from the
        // application context needs NEW_TASK.
        Activity activity = currentActivity.get();
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void openLink(String link) {
        Activity activity = currentActivity.get();
        // Prefers the current activity, so the static openLink adds no new-task flag.
        openLink(activity != null ? activity : this, link);
    }

    @Override
    public void setOfflineMode(boolean offline) {
        // Nothing in the app reads it back.
    }

    @Override
    public FeatureManager getFeatureManager() {
        return featureManager;
    }

    /**
     * An ActivityInfo orientation applied to every activity created from now on; -1 for none.
     */
    @Override
    public void setOrientation(int orientation) {
        // Only activities created later are affected; reset puts the value back to -1.
        this.orientation = orientation;
    }

    @Override
    public Bitmap getBitmap(String path) {
        // Returns null when the file can't be decoded.
        return BitmapFactory.decodeFile(path);
    }

    @Override
    public AdProvider getAdProvider() {
        return adProvider;
    }

    /**
     * Registers the app receiver, which follows the network connection.
     */
    @Override
    public synchronized void start() {
        // The flag makes repeated calls harmless and stops stop from unregistering a receiver that
        // was never registered, which Android rejects with an exception.
        if (!started) {
            registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            started = true;
        }
    }

    @Override
    public synchronized void stop() {
        if (started) {
            unregisterReceiver(receiver);
            started = false;
        }
    }

    @Override
    public boolean isTablet() {
        return StringUtils.getDisplayType(this) != DisplayType.DISPLAY_PHONE;
    }

    /**
     * Whether the device has a connected network.
     */
    @Override
    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager and no active network both read as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    @Override
    public ArchiveStatusChecker getArchiveStatusChecker() {
        return archive;
    }

    @Override
    public String getFolioId() {
        // Reads the volatile field once into a local, so the null check and the call see the same
        // issue.
        PPIssue issue = currentIssue;
        return issue != null ? issue.getFolioId() : null;
    }

    @Override
    public ReaderModel getReaderModel() {
        return readerModel;
    }

    @Override
    public int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    @Override
    public int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    /**
     * Logged in while the session has a token that has not expired.
     */
    @Override
    public boolean isLoggedIn() {
        // The expiration is compared with currentTimeMillis, so it is in epoch milliseconds. A
        // token whose expiration has already passed counts as logged out.
        return !TextUtils.isEmpty(sessionStore.getAuthToken())
                && System.currentTimeMillis() < sessionStore.getExpirationTime();
    }

    /**
     * No user profile is kept by the app; callers fall back to the device identifier.
     */
    @Override
    public User getReaderUser() {
        return null;
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    @Override
    public BookmarkList getBookmarkList() {
        return bookmarks;
    }

    @Override
    public DataStore getDataStore() {
        return dataStore;
    }

    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }

    @Override
    public String getAppId() {
        return getPackageName();
    }

    /**
     * Forgets the open issue, the orientation and the cached fonts.
     */
    @Override
    public void reset() {
        // Listeners, observers, the receiver and the current activity are kept. Cleared fonts are
        // reloaded from assets or files on the next request.
        currentIssue = null;
        orientation = -1;
        synchronized (typefaces) {
            typefaces.clear();
        }
    }

    @Override
    public boolean isDebug() {
        // FLAG_DEBUGGABLE reflects the debuggable setting of the installed build.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void reload() {
        // Order matters: the receiver is unregistered before state is cleared and registered again
        // afterwards, so no broadcast arrives in between.
        stop();
        reset();
        start();
    }

    @Override
    public AdvManager getAdvertising() {
        return advertising;
    }

    /**
     * Dismisses the loading dialog ("loading_dialog") of the current activity, if it shows one.
     */
    @Override
    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read on the main thread when the task runs, so it uses the activity that is
                // current at that moment.
                Activity activity = currentActivity.get();
                if (activity instanceof FragmentActivity) {
                    Fragment dialog = ((FragmentActivity) activity).getSupportFragmentManager()
                            .findFragmentByTag("loading_dialog");
                    // dismissAllowingStateLoss avoids the exception that a normal dismiss throws
                    // after the activity has saved its state.
                    if (dialog instanceof DialogFragment) {
                        ((DialogFragment) dialog).dismissAllowingStateLoss();
                    }
                }
            }
        });
    }

    /**
     * Logs the analytics providers' debug label of each event; the screens keep their own titles.
     */
    @Override
    public void setTitle(String title) {
        Log.d(TAG, "ReaderApp.setTitle - " + title);
    }

    /**
     * Subscribed only when the app sells subscriptions and the store reports a transaction.
     */
    @Override
    public boolean isSubscribed() {
        // Short-circuits, so the billing service is asked for transactions only when the
        // configuration has a subscription model.
        return configuration.hasSubscriptionModel() && !billingService.getTransactions().isEmpty();
    }

    @Override
    public PushNotifier getPushNotifier() {
        return pushNotifier;
    }
}
