/*
 * Opens one issue for reading, taking the issue, publication, free flag and start page from the
 * launching intent. onCreate builds the toolbar, the page area, the section label gallery, the
 * bookmarks fragment, the state broadcast receiver and the optional banner, then runs the purchase
 * check. Only after that check does it ask the repository for the issue. Each load rebuilds the
 * section labels from the issue pages, hands the issue to PPReaderView and shows a loading dialog.
 * A data set observer on the page adapter dismisses that dialog once pages arrive. The inner
 * IssueContent answers the panels' questions about the open issue from the same issue and page
 * view.
 */
package com.ralsavia.reader.pdf;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralsavia.common.Session;
import com.ralsavia.paperlitcore.configuration.AppConfiguration;
import com.ralsavia.paperlitcore.domain.PurchasedTransactionList;
import com.ralsavia.reader.PageView;
import com.ralsavia.reader.PdfViewController;
import com.ralsavia.reader.ReaderActivity;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.ReaderControls;
import com.ralsavia.reader.ads.ppview.PPAdViewBanner;
import com.ralsavia.reader.advertising.AdBannerProvider;
import com.ralsavia.reader.advertising.BannerParams;
import com.ralsavia.reader.advertising.EmptyAdvertisingHandler;
import com.ralsavia.reader.ads.amobee.AmobeeAdBanner;
import com.ralsavia.reader.content.ContentManager;
import com.ralsavia.reader.content.ReaderContent;
import com.ralsavia.reader.helpers.SearchHelper;
import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.model.ContentLoader;
import com.ralsavia.reader.model.ReaderModel;
import com.ralsavia.reader.model.ReaderState;
import com.ralsavia.reader.model.ResultCallback;
import com.ralsavia.reader.model.Section;
import com.ralsavia.reader.model.issue.IssuePage;
import com.ralsavia.reader.model.issue.IssueRepository;
import com.ralsavia.reader.model.issue.PPIssue;
import com.ralsavia.reader.pdf.menu.PdfMenuBuilder;
import com.ralsavia.reader.tracking.ReaderTracker;
import com.ralsavia.reader.tracking.Tracker;
import com.ralsavia.reader.util.IssueLoadListener;
import com.ralsavia.reader.util.MenuIconEntry;
import com.ralsavia.reader.util.TextStyler;
import com.ralsavia.reader.util.ui.BrowserIconLoader;
import com.ralsavia.reader.utils.ReaderLoader;
import com.ralsavia.reader.utils.services.AnnotationStore;
import com.ralsavia.readers.LoadingDialogFragment;
import com.ralsavia.readers.adapter.SectionAdapter;
import com.ralsavia.readers.bookmark.BookmarksFragment;
import com.ralsavia.readers.receiver.ReaderStateReceiver;
import com.ralsavia.readers.ui.ReaderHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader: shows the pages of the issue named in the intent, with the option menu, the section
 * labels, the bookmarks panel and the banner. The page id extra, when numeric, is the 1-based
 * page to open.
 */
public class PPPdfReaderActivity extends AppCompatActivity implements ReaderActivity, ReaderControls, ReaderHost {

    /**
     * Keys of the launching intent's extras; the page id is a string read as a 1-based page number
     * when it is numeric.
     */
    public static final String READER_INTENT_ISSUE_ID = "READER_INTENT_ISSUE_ID";
    public static final String READER_INTENT_PUBLICATION_ID = "READER_INTENT_PUBLICATION_ID";
    public static final String READER_INTENT_PAGE_ID = "READER_INTENT_PAGE_ID";
    public static final String READER_INTENT_IS_FREE = "READER_INTENT_IS_FREE";
    /**
     * The receiver for this action is registered in onCreate and unregistered in onDestroy, so
     * state broadcasts only reach a live reader.
     */
    private static final String ACTION_READER_STATE = "com.ralsavia.readers.READER_STATE";
    private static final String TAG_LOADING = "reader_loading";
    // The loading dialog BookmarkAdapter shows on this reader before it opens a bookmark.
    private static final String TAG_BOOKMARK_LOADING = "loading_dialog";
    private static final String TAG_BOOKMARKS = "reader_bookmarks";
    // PdfMenuBuilder skips the numbers that have no url, so probing a fixed range is enough.
    private static final int MENU_ITEM_COUNT = 10;
    private static final int MENU_ICON_SIZE_DP = 24;
    private static final int BANNER_POSITION_BOTTOM = 5;

    /**
     * These package fields have no setters here and must already be filled when onCreate runs,
     * since checkPurchase can reach issueRepository and the adapter observer reads contentLoader.
     */
    ReaderModel readerModel;
    ReaderLoader loader;
    Tracker tracker;
    IssueRepository issueRepository;
    BrowserIconLoader iconLoader;
    ContentLoader contentLoader;

    private ReaderTracker readerTracker;
    private AnnotationStore annotationStore;
    private SearchHelper searchHelper;

    private final Session session = new Session();
    private final ReaderState readerState = new ReaderState();
    private final IssueContent content = new IssueContent();
    private String issueId;
    private String publicationId;
    private boolean free;
    /**
     * A 0-based page index, already converted from the 1-based intent value by toPageIndex.
     */
    private int startPage;
    /**
     * Null until the first load completes; the section label click handler and IssueContent read
     * it.
     */
    private PPIssue issue;
    private PPReaderView readerView;
    private Toolbar toolbar;
    private Gallery sectionLabels;
    /**
     * The same list instance is handed to the SectionAdapter, so it is cleared and refilled in
     * place and the adapter is notified afterwards.
     */
    private final List<Section> sections = new ArrayList<Section>();
    private RelativeLayout bannerContainer;
    /**
     * Starts as the empty handler, so the lifecycle calls in onResume and onPause need no null
     * check when no banner is configured.
     */
    private AdBannerProvider bannerProvider = new EmptyAdvertisingHandler();
    private ReaderStateReceiver stateReceiver;
    /**
     * Maps menu item ids to their entries; it is replaced every time the options menu is built and
     * read in onOptionsItemSelected.
     */
    private SparseArray<MenuIconEntry> menuEntries = new SparseArray<MenuIconEntry>();
    private boolean controlsVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PdfReaderDispatcher.handleReaderActivity(this);
        setContentView(R.layout.pdf_reader_activity);

        Intent intent = getIntent();
        issueId = intent.getStringExtra(READER_INTENT_ISSUE_ID);
        publicationId = intent.getStringExtra(READER_INTENT_PUBLICATION_ID);
        free = intent.getBooleanExtra(READER_INTENT_IS_FREE, false);
        // For example, a page id of "5" opens index 4, while a missing or non-numeric id opens the
        // first page.
        startPage = toPageIndex(intent.getStringExtra(READER_INTENT_PAGE_ID));

        toolbar = findViewById(R.id.reader_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        readerView = findViewById(R.id.reader_pages);
        PdfReaderDispatcher.handleReaderView(readerView);
        // Each page change refreshes the bookmark panel's add button for the page now shown.
        readerView.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }
        });
        // The loading dialog goes once the page area changed and no page image is loading.
        readerView.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (!contentLoader.isLoading()) {
                    hideLoading(TAG_LOADING);
                }
            }
        });
        readerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControlsVisible(!controlsVisible);
            }
        });

        sectionLabels = findViewById(R.id.reader_section_labels);
        // The gallery position equals the index into the issue's page list, because loadIssue adds
        // one section per issue page in that order.
        sectionLabels.setAdapter(new SectionAdapter(sections, this, new TextStyler()));
        sectionLabels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goToPage(issue.getPages().get(position).getFirstPage());
            }
        });

        bannerContainer = findViewById(R.id.reader_banner_container);

        FragmentManager fragments = getSupportFragmentManager();
        // After a recreation the fragment manager restores the bookmarks fragment itself, so it is
        // added only when absent, which avoids a duplicate panel.
        if (fragments.findFragmentByTag(TAG_BOOKMARKS) == null) {
            fragments.beginTransaction()
                    .add(R.id.reader_panel_container, new BookmarksFragment(), TAG_BOOKMARKS)
                    .commit();
        }

        stateReceiver = new ReaderStateReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, new IntentFilter(ACTION_READER_STATE));

        // This runs after readerView is found, because a sized banner sets the page area's bottom
        // padding; it also runs before the issue is requested.
        setupAdvertising();
        checkPurchase();
    }

    /**
     * In a paid, subscription or trial model an issue opens only when it is free, purchased,
     * subscribed to or archived; otherwise the reader closes.
     */
    private void checkPurchase() {
        ReaderApp app = ReaderApp.getInstance();
        AppConfiguration configuration = app.getConfiguration();
        // The issue opens straight away when it is free, when the user is subscribed, when the
        // configuration has none of the paid, subscription or trial models, or when a purchase
        // covers this issue id; only otherwise is the archive consulted.
        if (free || app.isSubscribed() || !(configuration.hasPaidModel() || configuration.hasSubscriptionModel()
                || configuration.hasTrialModel())
                || new PurchasedTransactionList(app.getBillingService().getTransactions()).covers(issueId)) {
            loadIssue(false);
            return;
        }
        app.getArchiveStatusChecker().checkArchived(publicationId, issueId, new ResultCallback<Boolean>() {
            @Override
            public void onResult(final Boolean archived) {
                // The archive answer is moved onto the UI thread before it loads the issue or
                // finishes the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (archived) {
                            loadIssue(false);
                        } else {
                            closeReader();
                        }
                    }
                });
            }
        });
    }

    private void loadIssue(boolean refresh) {
        issueRepository.loadIssue(publicationId, issueId, refresh, new IssueLoadListener() {
            @Override
            public void onIssueLoaded(PPIssue loaded) {
                // A load that completes after the reader started finishing is ignored, so a
                // closing activity's views are left untouched.
                if (isFinishing()) {
                    return;
                }
                // A reload keeps the page shown.
                int spread = issue != null && readerView.getPageCount() > 0 ? getCurrentPage() : startPage;
                issue = loaded;
                setTitle(loaded.getTitle());
                sections.clear();
                for (IssuePage page : loaded.getPages()) {
                    sections.add(new Section(page.getTitle()));
                }
                ((SectionAdapter) sectionLabels.getAdapter()).notifyDataSetChanged();
                // setIssue notifies the adapter before the dialog exists, so that change cannot
                // dismiss it; the dialog stays until a later change, normally the arrival of a
                // page image.
                readerView.setIssue(loaded, spread);
                showLoading();
            }
        }, true);
    }

    private static int toPageIndex(String pageId) {
        // At most nine digits keeps parseInt below the int limit. For example, "12" gives 11, "0"
        // gives 0 through the max, and "1234567890" or "abc" gives 0.
        if (pageId != null && pageId.matches("\\d{1,9}")) {
            return Math.max(0, Integer.parseInt(pageId) - 1);
        }
        return 0;
    }

    private void setupAdvertising() {
        String bannerUrl = AppConfig.getInstance().getValue("advertising-banner-url");
        // Without a banner URL the empty handler stays in place and the page area keeps its full
        // height.
        if (TextUtils.isEmpty(bannerUrl)) {
            return;
        }
        BannerParams params = new BannerParams(bannerUrl);
        // A banner whose parameters give no size is logged and skipped, again leaving the empty
        // handler in place.
        if (params.hasNoSize()) {
            Log.w("Ralsavia", "PPPdfReaderActivity.setupAdvertising() - banner without size: " + bannerUrl);
            return;
        }
        // A URL without a scheme has a null scheme, and the literal-first equals then picks
        // PPAdViewBanner.
        bannerProvider = "neomobile".equals(Uri.parse(bannerUrl).getScheme())
                ? new AmobeeAdBanner() : new PPAdViewBanner();
        bannerProvider.showBanner(this, bannerContainer, bannerUrl, BANNER_POSITION_BOTTOM, params);
        // For example, a 50 dp banner with 4 dp vertical background padding reserves 58 dp;
        // setBottomBannerHeight converts that to pixels.
        readerView.setBottomBannerHeight(params.getHeight() + 2 * params.getBackgroundVerticalPadding());
    }

    private void showLoading() {
        FragmentManager fragments = getSupportFragmentManager();
        // The tag check keeps a reload from stacking a second loading dialog on the first.
        if (fragments.findFragmentByTag(TAG_LOADING) == null) {
            LoadingDialogFragment.newInstance().show(fragments, TAG_LOADING);
        }
    }

    private void hideLoading(String tag) {
        Fragment loading = getSupportFragmentManager().findFragmentByTag(tag);
        // dismissAllowingStateLoss lets this also run from onStop, after the state may already be
        // saved, where a plain dismiss could throw.
        if (loading instanceof DialogFragment) {
            ((DialogFragment) loading).dismissAllowingStateLoss();
        }
    }

    private BookmarksFragment getBookmarksFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_BOOKMARKS);
        // Returns null both when the fragment is missing and before its view exists, so callers
        // skip the bookmark actions in either case.
        return fragment instanceof BookmarksFragment && fragment.getView() != null
                ? (BookmarksFragment) fragment : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        int iconSize = ReaderApp.toPixels(MENU_ICON_SIZE_DP);
        menuEntries = new PdfMenuBuilder().buildMenu(menu, AppConfig.getInstance(), this, iconSize,
                MENU_ITEM_COUNT, iconSize);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the reader instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            closeReader();
            return true;
        }
        MenuIconEntry entry = menuEntries.get(item.getItemId());
        if (entry != null) {
            openMenuEntry(entry);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openMenuEntry(MenuIconEntry entry) {
        BookmarksFragment bookmarks = getBookmarksFragment();
        // The bookmarks link opens the panel only while the fragment has a view; without one it
        // goes through ReaderApp.openLink like any other entry.
        if (entry.getUrl().startsWith("ralsavia://bookmarks") && bookmarks != null) {
            bookmarks.updateAddButton();
            bookmarks.show();
        } else {
            ReaderApp.openLink(this, entry.getUrl());
        }
    }

    @Override
    public void onBackPressed() {
        BookmarksFragment bookmarks = getBookmarksFragment();
        // Back first closes an open bookmarks panel and only leaves the reader when the panel is
        // not shown.
        if (bookmarks != null && bookmarks.isShown()) {
            bookmarks.hide();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReaderApp.onActivityResumed(this);
        // Resume order is the reverse of pause order: the page view restarts fetching images
        // before the banner resumes.
        readerView.resume();
        bannerProvider.resumeBanner(this);
    }

    @Override
    protected void onPause() {
        bannerProvider.pauseBanner(this);
        readerView.pause();
        ReaderApp.onActivityPaused(this);
        super.onPause();
    }

    /**
     * Stopped once the reader of an opened bookmark covers this one, which then drops the
     * bookmark's loading dialog.
     */
    @Override
    protected void onStop() {
        hideLoading(TAG_BOOKMARK_LOADING);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    public void setReaderTracker(ReaderTracker readerTracker) {
        this.readerTracker = readerTracker;
    }

    public void setAnnotationStore(AnnotationStore annotationStore) {
        this.annotationStore = annotationStore;
    }

    public void setSearchHelper(SearchHelper searchHelper) {
        this.searchHelper = searchHelper;
    }

    // ReaderActivity

    @Override
    public ContentLoader getContentLoader() {
        return contentLoader;
    }

    @Override
    public void refreshContent() {
        readerView.refresh();
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public void showMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public PdfViewController getPdfViewController() {
        return readerView;
    }

    @Override
    public PPIssue getIssue() {
        return issue;
    }

    @Override
    public ContentManager getContentManager() {
        return content;
    }

    @Override
    public ReaderContent getContent() {
        return content;
    }

    @Override
    public boolean isFree() {
        return free;
    }

    @Override
    public void closeReader() {
        finish();
    }

    /**
     * Reasons 1 and 2 say the issue changed on the reader's side: it is loaded again, keeping the
     * page shown.
     */
    @Override
    public void handleReason(int reason) {
        Log.i("Ralsavia", "PPPdfReaderActivity.handleReason - " + reason);
        // The true flag asks the repository to refresh, and onIssueLoaded keeps the current page
        // because an issue is already shown.
        loadIssue(true);
    }

    // ReaderHost

    @Override
    public int getCurrentPage() {
        return readerView.getCurrentItem();
    }

    // Reader controls

    public void hideControls() {
        setControlsVisible(false);
    }

    public void showControls() {
        setControlsVisible(true);
    }

    public String getIssueId() {
        return issueId;
    }

    public void goToPage(int pageIndex) {
        // A page that has not loaded yet is remembered by PPReaderView and shown once its image
        // arrives.
        readerView.scrollToPage(pageIndex, false);
    }

    public void openPage(IssuePage issuePage, PageView pageView) {
        goToPage(issuePage.getFirstPage());
    }

    public void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        // GONE rather than INVISIBLE frees the toolbar's and labels' space for the pages.
        int visibility = visible ? View.VISIBLE : View.GONE;
        toolbar.setVisibility(visibility);
        sectionLabels.setVisibility(visibility);
    }

    public void onPageChanged(int pageIndex) {
        BookmarksFragment bookmarks = getBookmarksFragment();
        if (bookmarks != null) {
            bookmarks.updateAddButton();
        }
    }

    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void nextPage() {
        readerView.nextPage();
    }

    public void previousPage() {
        readerView.previousPage();
    }

    public void onLayoutChanged() {
        // The snap target is stored before the relayout, so PPReaderView can return to this page
        // when its size changes.
        readerView.setSnapToPageOnLayoutChanged(getCurrentPage());
        readerView.requestLayout();
    }

    public ReaderState getReaderState() {
        return readerState;
    }

    /**
     * What the panels know of the open issue. Page indexes are 0-based; a section is the issue
     * page (range) that holds the page, its id its index.
     */
    private class IssueContent implements ReaderContent, ContentManager {

        @Override
        public String getFolio() {
            // Before the issue has loaded, the publication id from the intent stands in for the
            // folio.
            return issue != null ? issue.getFolioId() : publicationId;
        }

        @Override
        public String getIssue() {
            return issueId;
        }

        @Override
        public String getKicker() {
            return issue != null ? issue.getPublicationName() : "";
        }

        @Override
        public Uri getPageImageUri(int page) {
            if (issue == null) {
                return null;
            }
            File file = readerView.getPageImageFile(issue, page);
            // Null until PPReaderView has written this page's image file; that happens only after
            // the page loads.
            return file.isFile() ? Uri.fromFile(file) : null;
        }

        @Override
        public String getPageTitle(int page) {
            // Page indexes are 0-based, so index 0 is titled as page 1.
            return getString(R.string.reader_page_title, page + 1);
        }

        @Override
        public String getSectionId(int page) {
            int section = sectionOf(page);
            // An empty id means there is no issue yet or the page lies before the first section.
            return section < 0 ? "" : String.valueOf(section);
        }

        @Override
        public String getSectionTitle(int page) {
            int section = sectionOf(page);
            return section < 0 ? "" : issue.getPages().get(section).getTitle();
        }

        private int sectionOf(int page) {
            // Walks back from the last issue page to the first one that starts at or before the
            // page. For example, with first pages 0, 4 and 10, page 6 gives 1 and page 12 gives 2.
            // The issue pages must be ordered by first page.
            int section = issue != null ? issue.getPages().size() - 1 : -1;
            while (section >= 0 && issue.getPages().get(section).getFirstPage() > page) {
                section--;
            }
            return section;
        }
    }
}
