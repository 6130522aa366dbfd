/*
 * Shows one publication's issues either as a vertical RecyclerView or as a horizontal paged list,
 * depending on which of the two views the template's layout contains, and routes loading and
 * selection through the injected IssueListPresenter. onCreate injects dependencies and reads the
 * arguments, and onCreateView binds the views, builds the matching adapter and asks the presenter
 * to load. The presenter then calls back renderIssues, updateIssues and the loader and error
 * methods. Local broadcasts, registered in onActivityCreated and removed in onDestroyView, re-run
 * the purchase filter, record downloads, drop archived issues and hide the loader. The issues
 * field is the list that the adapter, the filter, download tracking and default selection all
 * read, and each render or update replaces it whole.
 */
package com.ralsavia.paperlitsp.presentation.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ralsavia.android.otdergi.R;
import com.ralsavia.billing.services.BillingService;
import com.ralsavia.paperlitcore.configuration.AppConfiguration;
import com.ralsavia.paperlitcore.configuration.ThemeManager;
import com.ralsavia.paperlitcore.api.DownloadTracker;
import com.ralsavia.paperlitcore.domain.AccountManager;
import com.ralsavia.paperlitcore.domain.PurchaseDetails;
import com.ralsavia.paperlitcore.domain.PurchasedTransactionList;
import com.ralsavia.paperlitsp.di.injector.FragmentInjector;
import com.ralsavia.paperlitsp.filter.IssueFilterResult;
import com.ralsavia.paperlitsp.util.network.ConnectivityListener;
import com.ralsavia.paperlitsp.util.network.ConnectivityMonitor;
import com.ralsavia.paperlitsp.model.IssueModel;
import com.ralsavia.paperlitsp.presentation.presenter.IssueListPresenter;
import com.ralsavia.paperlitsp.presentation.view.IssueListView;
import com.ralsavia.paperlitsp.presentation.view.ViewOptions;
import com.ralsavia.paperlitsp.presentation.view.activity.ToolbarHost;
import com.ralsavia.paperlitsp.presentation.view.activity.TabbedActivity.ScreenType;
import com.ralsavia.paperlitsp.presentation.view.adapter.AdapterDetachListener;
import com.ralsavia.paperlitsp.presentation.view.adapter.IssueAdapter;
import com.ralsavia.paperlitsp.presentation.view.adapter.PhoneIssueAdapter;
import com.ralsavia.paperlitsp.presentation.view.adapter.TabletIssueAdapter;
import com.ralsavia.paperlitsp.presentation.view.component.DialogManager;
import com.ralsavia.paperlitsp.presentation.view.component.recyclerviewpager.RecyclerViewPager;
import com.ralsavia.reader.fragment.dialog.NoIssuesDialogFragment;
import com.ralsavia.reader.fragment.dialog.BaseDialogFragment.NoIssuesDialogListener;
import com.ralsavia.reader.tracking.ReaderTracker;
import com.ralsavia.reader.util.logging.AppLogger;
import com.ralsavia.reader.model.archive.ArchiveStatusChecker;
import com.ralsavia.reader.model.archive.ArchiveUpdater;
import com.ralsavia.reader.model.issue.IssueStatus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class MainPublicationIssueSelectionFragment extends TabbedFragment implements IssueListView {

    /**
     * Passed to the ArchiveUpdater that runs when connectivity returns.
     */
    @Inject
    protected ArchiveStatusChecker archiveStatusChecker;
    @Inject
    IssueListPresenter presenter;
    @Inject
    ThemeManager themeManager;
    @Inject
    ViewOptions viewOptions;
    @Inject
    ReaderTracker readerTracker;
    @Inject
    BillingService billingService;
    @Inject
    DownloadTracker downloadTracker;
    @Inject
    DialogManager dialogManager;
    @Inject
    AppConfiguration appConfiguration;
    /**
     * Progress view that the presenter callbacks and the detail-update broadcast show or hide; the
     * theme manager also colours it.
     */
    @BindView(R.id.issues_list_view_loading_progress)
    View issuesLoader;
    /**
     * Optional: it is present only in list-style layouts, and when it is present the tablet
     * adapter is used even if the paged view also exists.
     */
    @BindView(R.id.fragment_issue_list_view)
    @Nullable
    RecyclerView issueListView;
    /**
     * Used only when issueListView is absent from the layout.
     */
    @BindView(R.id.fragment_issue_list_view_paged)
    @Nullable
    RecyclerViewPager pagedIssueListView;
    /**
     * Replaced by setIssues and updateIssues, and read by the filter, trackDownload,
     * findDefaultIssue and indexOfIssue.
     */
    protected List<IssueModel> issues = new ArrayList<>();
    /**
     * Set and cleared by the presenter; onResume resumes the presenter only while it is true.
     */
    protected boolean needsRefresh = false;
    protected boolean monoPublication;
    protected int templateId;
    protected boolean publicationMain;
    /**
     * Null before setupAdapter, after onDestroy, and whenever the layout has neither list view, so
     * the receivers check it first.
     */
    private IssueAdapter issueAdapter;
    /**
     * Passed to presenter.loadIssues; saved state takes precedence over the arguments when it is
     * restored.
     */
    private String publicationId;
    private Unbinder unbinder;
    private IssueScrollListener scrollListener;
    private boolean selectionLocked;
    /**
     * Kept so that a selection requested before the adapter has a list can be reapplied by
     * showIssues after the list arrives.
     */
    private String pendingIssueId;
    private String pendingPublicationId;
    private ConnectivityListener connectivityListener;

    /**
     * Handles a finished issue download: it re-filters and tracks the download in the background,
     * then marks the issue in the adapter.
     */
    private BroadcastReceiver issueDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (issueAdapter != null) {
                Bundle data = intent.getExtras();
                // The publication key is read as "pubblicationId", spelled exactly as it stands.
                String issueId = data.getString("issueId");
                String publicationId = data.getString("pubblicationId");
                boolean isPreview = data.getBoolean("issuePreview", false);
                updateFromBroadcast(issueId, publicationId, isPreview);
                // A preview is neither marked as downloaded nor tracked.
                if (!isPreview) {
                    issueAdapter.markIssueDownloaded(issueId, publicationId);
                }
            }
        }

        // Runs on a new thread, off the main thread. The work is skipped when getContext returns
        // null, which happens once no activity is attached.
        private void updateFromBroadcast(final String issueId, final String publicationId, final boolean isPreview) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Context context = getContext();
                    if (context != null) {
                        createIssueFilter();
                        if (!isPreview) {
                            trackDownload(context, issueId, publicationId);
                        }
                    }
                }
            }).start();
        }
    };

    /**
     * Also fires for this fragment's own broadcast from renderIssues when the list is empty, which
     * hides the loader.
     */
    private BroadcastReceiver detailUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            hideLoader();
        }

    };

    private BroadcastReceiver billingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            IssueFilterResult filterResult = createIssueFilter();
            // The adapter receives the issues field, not the filtered list, and only when the
            // filter left at least one issue.
            if (!filterResult.getFilteredIssues().isEmpty() && issueAdapter != null) {
                issueAdapter.updateIssues(issues);
            }
        }

    };

    private BroadcastReceiver transactionResetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A transactions reset reloads the whole list from the presenter.
            loadIssues();
        }

    };

    private BroadcastReceiver issueArchivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            ArrayList<IssueModel> archivedIssuesList = extras.getParcelableArrayList(
                    "com.ralsavia.archive.ISSUE_ARCHIVED_DELETED_LIST");

            // Nothing happens for a missing or empty list or before an adapter exists.
            if (archivedIssuesList != null && !archivedIssuesList.isEmpty() && issueAdapter != null) {
                issueAdapter.removeArchivedIssues(archivedIssuesList);

            }
        }
    };

    /**
     * Scans issues for every entry that matches both the issue id and the publication id, and
     * tracks each match. Purchase id and signature come from the current purchase, or are null
     * when there is none, so a free issue is tracked with two nulls.
     */
    private void trackDownload(final Context context, final String issueId, final String publicationId) {

        if (issues != null && !issues.isEmpty()) {
            for (final IssueModel issue : issues) {
                if (issue != null && issue.getId().equals(issueId)
                        && issue.getPublicationId().equals(publicationId)) {
                    final PurchaseDetails purchase = AccountManager.getInstance(context).getCurrentPurchase();

                    String productId = null;
                    String signature = null;
                    if (purchase != null) {
                        productId = purchase.getIdentifier();
                        signature = purchase.getSignature();
                    }
                    final String issueTitle = issue.getTitle();

                    downloadTracker.track(context, publicationId, issueId, issueTitle,
                            productId, signature);

                    AppLogger.log("TrackDownload: " + publicationId + " "
                            + issueId + " "
                            + issueTitle + " "
                            + signature + " "
                            + productId);
                }
            }
        }
    }

    /**
     * Builds the filter from the configuration, the billing service's current transactions, the
     * full issues list and its archived subset, and applies it before returning so callers can
     * read the filtered issues.
     */
    @NonNull
    private IssueFilterResult createIssueFilter() {
        List<IssueModel> models = getArchivedIssues();
        IssueFilterResult filterResult = new IssueFilterResult(appConfiguration,
                new PurchasedTransactionList(billingService.getTransactions()), issues, models);
        filterResult.apply();
        return filterResult;
    }

    /**
     * Skips null entries; the result is an empty list when no issue is ARCHIVED.
     */
    @NonNull
    private List<IssueModel> getArchivedIssues() {
        List<IssueModel> models = new ArrayList<>();
        for (IssueModel issue : issues) {
            if (issue != null && issue.getStatus().equals(IssueStatus.ARCHIVED)) {
                models.add(issue);
            }
        }
        return models;
    }

    /**
     * Packs every value into the argument bundle under the keys that readArguments and
     * getTabResourceId read back.
     */
    public static MainPublicationIssueSelectionFragment newInstance(
            final String fragmentTitle, final int fragmentTabResourceId,
            final String publicationId, final int templateId,
            final boolean isMonoPublication) {

        MainPublicationIssueSelectionFragment fragment = new MainPublicationIssueSelectionFragment();

        Bundle args = new Bundle();
        args.putString("MainPublicationIssueSelectionFragment.publicationId", publicationId);
        args.putInt("TemplatedFragment.selectedTemplate", templateId);
        args.putString(TabbedFragment.TITLE_KEY, fragmentTitle);
        args.putInt("TabbedFragment.tabResourceId", fragmentTabResourceId);

        // Always true for instances made here, which lets findDefaultIssue fall back to the first
        // issue.
        args.putBoolean("IssueDetailsFragment.publicationMain", true);
        args.putBoolean("IssueDetailsFragment.isMonoPublication", isMonoPublication);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before readArguments, which uses viewOptions and the presenter.
        FragmentInjector.inject(this);
        readArguments(savedInstanceState);
    }

    protected void readArguments(final Bundle savedInstanceState) {

        final Bundle bundle = getArguments();
        this.templateId = bundle.getInt("TemplatedFragment.selectedTemplate");
        this.publicationMain = bundle.getBoolean("IssueDetailsFragment.publicationMain");
        // Created here so that setupAdapter can attach it when the view is built.
        this.scrollListener = new IssueScrollListener(this, viewOptions, templateId);
        this.monoPublication = bundle.getBoolean("IssueDetailsFragment.isMonoPublication");
        this.selectionLocked = false;

        // The view is attached before onCreateView calls loadIssues, so presenter callbacks have a
        // target.
        presenter.attachView(this);

        // Saved state wins because setPublicationId can change the id after creation, and
        // onSaveInstanceState stores the current value.
        if (savedInstanceState != null) {
            this.publicationId = savedInstanceState.getString("MainPublicationIssueSelectionFragment.publicationId");
        } else {
            this.publicationId = bundle.getString("MainPublicationIssueSelectionFragment.publicationId");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("MainPublicationIssueSelectionFragment.publicationId", this.publicationId);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // The layout depends on the template, and the list view it contains decides which adapter
        // setupAdapter builds.
        int layoutId = this.viewOptions.getLayoutResource(templateId);
        View mainView = inflater.inflate(layoutId, container, false);

        this.unbinder = ButterKnife.bind(this, mainView);

        // The adapter is created before loading starts, so the first results have an adapter to
        // fill.
        this.setupAdapter();
        this.loadIssues();
        return mainView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every receiver registered here is unregistered in onDestroyView.
        LocalBroadcastManager localBrMgr = LocalBroadcastManager.getInstance(getContext());
        localBrMgr.registerReceiver(billingReceiver,
                new IntentFilter("BillingService.transactionsUpdated"));
        localBrMgr.registerReceiver(detailUpdateReceiver,
                new IntentFilter("IssueDetailsFragment.updateDetailInfo"));
        localBrMgr.registerReceiver(transactionResetReceiver,
                new IntentFilter("BillingService.transactionsReset"));
        localBrMgr.registerReceiver(issueDownloadedReceiver,
                new IntentFilter("com.ralsavia.archive.NEW_ISSUE_DOWNLOADED"));

        localBrMgr.registerReceiver(issueArchivedReceiver,
                new IntentFilter("com.ralsavia.archive.ISSUE_ARCHIVED_DELETED"));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.needsRefresh) {
            this.presenter.resume(getContext());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.pause();
    }

    /**
     * Shows the id as the toolbar title when the host activity implements ToolbarHost; it does not
     * reload issues.
     */
    protected void setPublicationId(String pubId) {
        if (getActivity() instanceof ToolbarHost) {
            ToolbarHost toolbarHost = (ToolbarHost) getActivity();
            toolbarHost.setToolbarTitle(pubId);
        }
        this.publicationId = pubId;
    }

    protected void loadIssues() {
        this.presenter.loadIssues(this.publicationId);
    }

    private void retryLoad() {
        presenter.retry();
    }

    private void setupAdapter() {

        // The list view takes precedence; with neither view present, no adapter is created and the
        // loader is still themed.
        if (issueListView != null) {
            setupTabletAdapter();
        } else if (pagedIssueListView != null) {
            setupPhoneAdapter();
        }
        themeManager.applyBackgroundColor(R.string.key_primary_background_color_1, issuesLoader);
    }

    private void setupTabletAdapter() {
        AppLogger.log("Creating tablet adapter");
        // The layout manager comes from viewOptions for the template; it may be a grid or a list.
        final RecyclerView.LayoutManager layoutManager = viewOptions.createLayoutManager(templateId,
                this.getActivity());

        this.issueListView.setLayoutManager(layoutManager);
        this.issueAdapter = new TabletIssueAdapter(this.getActivity(), this.monoPublication,
                this.appConfiguration, this.presenter, this.issueListView, themeManager,
                this.templateId, this.viewOptions, this.readerTracker, this.billingService);
        this.issueListView.setAdapter((RecyclerView.Adapter) this.issueAdapter);
        // The tablet path adds the scroll listener only when the template enables it, while
        // setupPagedLayout always adds it.
        if (this.viewOptions.isScrollListenerEnabled(templateId)) {
            issueListView.addOnScrollListener(this.scrollListener);
        }
    }

    private void setupPhoneAdapter() {
        AppLogger.log("Creating phone adapter or home7");

        setupPagedLayout();
        this.issueAdapter = new PhoneIssueAdapter(this.getActivity(), this.readerTracker,
                this.monoPublication, this.appConfiguration, this.templateId,
                this.pagedIssueListView, this.viewOptions, presenter);
        this.pagedIssueListView.setAdapter((RecyclerView.Adapter) this.issueAdapter);
        this.pagedIssueListView.setHasFixedSize(true);
    }

    private void setupPagedLayout() {
        // Horizontal and not reversed, so pages run from left to right in list order.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        this.pagedIssueListView.setLayoutManager(linearLayoutManager);
        this.pagedIssueListView.setHasFixedSize(true);
        this.pagedIssueListView.setLongClickable(true);
        this.pagedIssueListView.addOnScrollListener(this.scrollListener);
    }

    @Override
    public String getPublicationId() {
        return this.getArguments().getString("MainPublicationIssueSelectionFragment.publicationId");
    }

    @Override
    public void markRefreshNeeded() {
        this.needsRefresh = true;
    }

    @Override
    public void clearRefreshNeeded() {
        this.needsRefresh = false;
    }

    /**
     * Stores the request and forwards it at once when an adapter exists.
     */
    @Override
    public void setPendingSelection(String issueId, String publicationId) {
        pendingIssueId = issueId;
        pendingPublicationId = publicationId;
        if (issueAdapter != null) {
            issueAdapter.setPendingSelection(issueId, publicationId);
        }
    }

    @Override
    public long getTabResourceId() {
        return this.getArguments().getInt("TabbedFragment.tabResourceId");
    }

    @Override
    public ScreenType getScreenType() {
        return ScreenType.MAIN_PUBLICATION;
    }

    @Override
    public String getTabTitle(ViewOptions viewOptions, int tabIndex) {
        return viewOptions.getTabTitle(tabIndex);
    }

    @Override
    public void renderIssues(List<IssueModel> issues) {
        AppLogger.log("Rendering issue list:" + issues);
        // Callbacks that arrive while the fragment is not added are ignored.
        if (isAdded()) {
            // A null or empty list broadcasts the detail update, which hides this fragment's
            // loader too, and then shows the dialog that closes the activity.
            if (issues == null || issues.isEmpty()) {
                broadcastDetailUpdate();
                showNoIssuesDialog();
            } else {
                showIssues(issues);
                selectInitialIssue();
            }
            // Runs for both empty and non-empty lists.
            maybeUpdateArchivedIssues();
        }
    }

    private void broadcastDetailUpdate() {
        Intent intent = new Intent("IssueDetailsFragment.updateDetailInfo");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void maybeUpdateArchivedIssues() {
        // The monitor is not started at all when the configuration disables connectivity checks.
        if (!this.appConfiguration.isConnectivityCheckDisabled()) {
            startConnectivityMonitor();
        }
    }

    /**
     * True when any one of the subscription, paid or trial models is configured.
     */
    private boolean isSubscriptionAvailable() {
        return this.appConfiguration.hasSubscriptionModel()
                || this.appConfiguration.hasPaidModel()
                || this.appConfiguration.hasTrialModel();
    }

    /**
     * The previous listener is replaced on every call. On connection, the archive update runs only
     * until the preference flag is set. On disconnection, a retry is tracked only for subscription,
     * paid or trial models.
     */
    private void startConnectivityMonitor() {

        final ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance();
        connectivityMonitor.removeListener(connectivityListener);
        connectivityListener = new ConnectivityListener() {
            @Override
            public void onConnected(final String type) {
                if (shouldUpdateArchivedIssues()) {
                    markArchivedIssuesUpdated();
                }
            }

            @Override
            public void onDisconnected(final String type) {
                if (isSubscriptionAvailable()) {
                    readerTracker.trackRetry();
                }
            }
        };
        connectivityMonitor.addListener(connectivityListener);
        connectivityMonitor.start(this.getContext());

    }

    /**
     * Starts the archive update and then sets the flag, so later connections skip it. apply writes
     * the flag asynchronously.
     */
    private void markArchivedIssuesUpdated() {
        new ArchiveUpdater(archiveStatusChecker, downloadTracker).start();
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("ARCHIVED_ISSUES_UPDATED", true);
        prefsEditor.apply();
    }

    /**
     * Returns false while detached, so no update starts without an activity.
     */
    private boolean shouldUpdateArchivedIssues() {
        boolean shouldUpdate = false;
        Activity activity = getActivity();
        if (activity != null) {
            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            shouldUpdate = !prefs.getBoolean("ARCHIVED_ISSUES_UPDATED", false);
        }
        return shouldUpdate;
    }

    protected void showIssues(final List<IssueModel> issues) {
        // The adapter is refreshed first so that scrolling and the pending selection work on the
        // new list.
        this.setIssues(issues);
        this.scrollToIssueIfNeeded(issues);
        reapplyPendingSelection();
    }

    /**
     * Called only for a non-empty list, so get(0) exists. The provider's selection is preferred,
     * otherwise the first issue is selected.
     */
    protected void selectInitialIssue() {
        IssueModel selectedIssue = selectedIssueProvider.getSelectedIssue();
        selectIssue((selectedIssue != null) ? selectedIssue : issues.get(0));
    }

    private void setIssues(List<IssueModel> issues) {
        this.issues = issues;
        refreshAdapter();
    }

    /**
     * Applies to the paged layout only. indexOfIssue searches the field that setIssues just set to
     * this same list; for example, if the selected issue sits at index 3, the pager scrolls to
     * position 3.
     */
    private void scrollToIssueIfNeeded(final List<IssueModel> issues) {
        if (this.issueListView == null && pagedIssueListView != null) {
            if (issues.contains(presenter.getSelectedIssue())) {
                int scrollToIndex = indexOfIssue(presenter.getSelectedIssue().getId());
                this.pagedIssueListView.scrollToPosition(scrollToIndex);
            }
        }
    }

    private void reapplyPendingSelection() {
        if (!TextUtils.isEmpty(pendingIssueId) && issueAdapter != null) {
            issueAdapter.setPendingSelection(pendingIssueId, pendingPublicationId);
        }
    }

    protected void showNoIssuesDialog() {

        final NoIssuesDialogFragment dialogFragment = new NoIssuesDialogFragment();
        // Dismissing the dialog closes the activity unless it is already finishing; cancelling
        // does nothing.
        NoIssuesDialogListener listener = new NoIssuesDialogListener() {

            @Override
            public void onDismissed() {
                dialogFragment.dismiss();
                Activity activity = getActivity();
                if (!activity.isFinishing()) {
                    // no issues found: close the activity
                    activity.finish();
                }
            }

            @Override
            public void onCancelled() {
            }
        };
        dialogFragment.setListener(listener);

        Bundle bundle = new Bundle();
        Resources res = getResources();
        bundle.putString("title", null);
        bundle.putString("msg", res.getString(R.string.sp_no_issues_found_err));
        dialogFragment.setArguments(bundle);
        // Show dialog fragment
        dialogFragment.show(getActivity().getSupportFragmentManager(),
                "no_issue_in_newsstand_dialog_fragment");
    }

    /**
     * Does nothing when findDefaultIssue finds no issue.
     */
    public void selectCurrentIssue() {
        IssueModel issueModel = findDefaultIssue();
        if (issueModel != null) {
            this.selectIssue(issueModel);
        }
    }

    /**
     * The presenter's selection wins. Without one, the first issue is used only for the main
     * publication or a template with auto-select; for example, with no selection, publicationMain
     * true and issues [A, B], the result is A. An empty list gives null.
     */
    private IssueModel findDefaultIssue() {
        IssueModel currentIssueModel = presenter.getSelectedIssue();
        if (currentIssueModel == null && (publicationMain || viewOptions.isAutoSelectEnabled(templateId))) {
            currentIssueModel = (!issues.isEmpty() ? issues.get(0) : null);
        }
        return currentIssueModel;
    }

    /**
     * Unlike renderIssues, this does not show the empty-list dialog, reapply a pending selection
     * or start the connectivity monitor.
     */
    @Override
    public void updateIssues(List<IssueModel> issues) {
        this.issues = issues;

        this.refreshAdapter();

        this.selectCurrentIssue();

    }

    /**
     * Returns the first index whose non-null id equals issueId, skipping null entries, or -1 when
     * none matches.
     */
    private int indexOfIssue(final String issueId) {
        int selectedPosition = -1;
        for (int i = 0; i < this.issues.size(); i++) {
            IssueModel currentIssue = this.issues.get(i);
            if (currentIssue != null && currentIssue.getId() != null
                    && currentIssue.getId().equals(issueId)) {
                selectedPosition = i;
                break;
            }
        }
        return selectedPosition;
    }

    /**
     * Clears the adapter and installs a detach listener before handing over the list. The listener
     * removes itself first, so each refresh triggers at most one adapter refresh and one
     * onSelectionDone call.
     */
    private void refreshAdapter() {
        if (this.issueAdapter != null) {
            this.issueAdapter.clear();
            this.issueAdapter.setDetachListener(new AdapterDetachListener() {
                @Override
                public void onDetach() {
                    issueAdapter.setDetachListener(null);
                    issueAdapter.refresh();
                    presenter.onSelectionDone();
                }
            });
            this.issueAdapter.setIssues(issues);
        }
    }

    @Override
    public void showRetryDialog() {

        // A retry resets the presenter and then reloads the same publication.
        dialogManager.show(getActivity(), new DialogManager.DialogListener() {

            @Override
            public void onRetry() {
                retryLoad();
                loadIssues();
            }
        });
    }

    @Override
    public void clearIssueList() {
        this.issueAdapter.clear();
    }

    @Override
    public void showLoader() {
        if (issuesLoader != null) {
            issuesLoader.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScrollChanged(int dx, int dy) {
        //empty
    }

    @Override
    public void hideLoader() {
        if (issuesLoader != null) {
            issuesLoader.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoadingError(String error) {
        showError(error);
        // The error is shown locally first, then broadcast so the application can react to it.
        final Intent intent = new Intent("SPApplication.loadingError");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Returns the application context, or null when no activity is attached.
     */
    @Override
    public Context getContext() {
        // The application context outlives the activity; callers treat null as detached.
        Activity activity = getActivity();
        return activity != null ? activity.getApplicationContext() : null;
    }

    @Override
    public void onDestroyView() {
        // Tears down in the reverse order of setup: dialogs, the connectivity listener, then each
        // receiver registered in onActivityCreated.
        dialogManager.dismiss();
        ConnectivityMonitor.getInstance().removeListener(connectivityListener);
        LocalBroadcastManager localBrMgr = LocalBroadcastManager.getInstance(getContext());
        localBrMgr.unregisterReceiver(this.issueDownloadedReceiver);
        localBrMgr.unregisterReceiver(this.billingReceiver);
        localBrMgr.unregisterReceiver(this.detailUpdateReceiver);
        localBrMgr.unregisterReceiver(this.issueArchivedReceiver);
        localBrMgr.unregisterReceiver(this.transactionResetReceiver);

        if (this.issueListView != null) {
            this.issueListView.removeOnScrollListener(scrollListener);
            this.issueListView = null;
        }
        // The adapter is released here but stays referenced until onDestroy.
        if (this.issueAdapter != null) {
            this.issueAdapter.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clears the bound views, then drops the adapter, the presenter and the theme registration
        // so they do not hold the fragment.
        if (unbinder != null) {
            unbinder.unbind();
        }
        if (this.issueAdapter != null) {
            this.issueAdapter.setDetachListener(null);
            this.issueAdapter = null;
        }
        if (this.presenter != null) {
            this.presenter.detachView();
            this.presenter = null;
        }
        if (this.themeManager != null) {
            this.themeManager.unregisterView(this.issuesLoader);
            this.themeManager = null;
        }
        this.scrollListener = null;
        this.viewOptions = null;
        this.appConfiguration = null;
        this.selectedIssueProvider = null;
        super.onDestroy();
    }

    /**
     * Only this getter and setSelectionLocked read or change the flag in this class.
     */
    public boolean getSelectionLocked() {
        return this.selectionLocked;
    }

    public void setSelectionLocked(boolean locked) {
        this.selectionLocked = locked;
    }

    /**
     * Selection is delegated to the presenter, which owns the selected issue.
     */
    public void selectIssue(IssueModel issueModel) {
        presenter.selectIssue(issueModel);
    }
}
