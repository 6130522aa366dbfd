/*
 * Fills a MainPublicationIssueSelectionFragment's injected fields from nine javax.inject
 * providers, one per dependency. create builds an injector from the providers; injectMembers then
 * assigns each field from its provider's get(), so every call asks each provider once and the
 * fragment gets whatever instance that provider hands out. The fragment's fields are written
 * directly, so they have to stay non-private and in this package. The constructor, create and the
 * field assignments must keep the same nine dependencies.
 */
package com.ralsavia.paperlitsp.presentation.view.fragment;

import com.ralsavia.billing.services.BillingService;
import com.ralsavia.paperlitcore.api.DownloadTracker;
import com.ralsavia.paperlitcore.configuration.AppConfiguration;
import com.ralsavia.paperlitcore.configuration.ThemeManager;
import com.ralsavia.paperlitsp.presentation.presenter.IssueListPresenter;
import com.ralsavia.paperlitsp.presentation.view.ViewOptions;
import com.ralsavia.paperlitsp.presentation.view.component.DialogManager;
import com.ralsavia.reader.model.archive.ArchiveStatusChecker;
import com.ralsavia.reader.tracking.ReaderTracker;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the injected fields of a MainPublicationIssueSelectionFragment. Each provider is asked
 * once per injection.
 */
public final class MainPublicationIssueSelectionFragmentMembersInjector
        implements MembersInjector<MainPublicationIssueSelectionFragment> {
    /**
     * The providers are held rather than their values, so nothing is obtained until injectMembers
     * runs.
     */
    private final Provider<ArchiveStatusChecker> archiveStatusCheckerProvider;
    private final Provider<IssueListPresenter> presenterProvider;
    private final Provider<ThemeManager> themeManagerProvider;
    private final Provider<ViewOptions> viewOptionsProvider;
    private final Provider<ReaderTracker> readerTrackerProvider;
    private final Provider<BillingService> billingServiceProvider;
    private final Provider<DownloadTracker> downloadTrackerProvider;
    private final Provider<DialogManager> dialogManagerProvider;
    private final Provider<AppConfiguration> appConfigurationProvider;

    public MainPublicationIssueSelectionFragmentMembersInjector(
            Provider<ArchiveStatusChecker> archiveStatusCheckerProvider,
            Provider<IssueListPresenter> presenterProvider,
            Provider<ThemeManager> themeManagerProvider,
            Provider<ViewOptions> viewOptionsProvider,
            Provider<ReaderTracker> readerTrackerProvider,
            Provider<BillingService> billingServiceProvider,
            Provider<DownloadTracker> downloadTrackerProvider,
            Provider<DialogManager> dialogManagerProvider,
            Provider<AppConfiguration> appConfigurationProvider) {
        // Java asserts run only when assertions are enabled; otherwise a null provider is stored
        // and fails with a NullPointerException at its first get().
        assert archiveStatusCheckerProvider != null;
        this.archiveStatusCheckerProvider = archiveStatusCheckerProvider;
        assert presenterProvider != null;
        this.presenterProvider = presenterProvider;
        assert themeManagerProvider != null;
        this.themeManagerProvider = themeManagerProvider;
        assert viewOptionsProvider != null;
        this.viewOptionsProvider = viewOptionsProvider;
        assert readerTrackerProvider != null;
        this.readerTrackerProvider = readerTrackerProvider;
        assert billingServiceProvider != null;
        this.billingServiceProvider = billingServiceProvider;
        assert downloadTrackerProvider != null;
        this.downloadTrackerProvider = downloadTrackerProvider;
        assert dialogManagerProvider != null;
        this.dialogManagerProvider = dialogManagerProvider;
        assert appConfigurationProvider != null;
        this.appConfigurationProvider = appConfigurationProvider;
    }

    /**
     * A static factory with the constructor's parameter order, returning the injector as the
     * MembersInjector interface.
     */
    public static MembersInjector<MainPublicationIssueSelectionFragment> create(
            Provider<ArchiveStatusChecker> archiveStatusCheckerProvider,
            Provider<IssueListPresenter> presenterProvider,
            Provider<ThemeManager> themeManagerProvider,
            Provider<ViewOptions> viewOptionsProvider,
            Provider<ReaderTracker> readerTrackerProvider,
            Provider<BillingService> billingServiceProvider,
            Provider<DownloadTracker> downloadTrackerProvider,
            Provider<DialogManager> dialogManagerProvider,
            Provider<AppConfiguration> appConfigurationProvider) {
        return new MainPublicationIssueSelectionFragmentMembersInjector(archiveStatusCheckerProvider,
                presenterProvider, themeManagerProvider, viewOptionsProvider, readerTrackerProvider,
                billingServiceProvider, downloadTrackerProvider, dialogManagerProvider,
                appConfigurationProvider);
    }

    @Override
    public void injectMembers(MainPublicationIssueSelectionFragment instance) {
        // A null fragment fails at once with a named NullPointerException instead of at the first
        // field write.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Fields are assigned in declaration order, so a provider that throws leaves the later
        // fields unset.
        instance.archiveStatusChecker = archiveStatusCheckerProvider.get();
        // Every injectMembers call takes a fresh get(), so two fragments share a presenter only if
        // the provider returns the same instance.
        instance.presenter = presenterProvider.get();
        instance.themeManager = themeManagerProvider.get();
        instance.viewOptions = viewOptionsProvider.get();
        instance.readerTracker = readerTrackerProvider.get();
        instance.billingService = billingServiceProvider.get();
        instance.downloadTracker = downloadTrackerProvider.get();
        // A DialogManager holds one dialog per instance, so whether fragments share a dialog slot
        // follows from this provider.
        instance.dialogManager = dialogManagerProvider.get();
        // This is the last of the nine; a new dependency needs a field, a constructor and create
        // parameter, and a line here.
        instance.appConfiguration = appConfigurationProvider.get();
    }
}
