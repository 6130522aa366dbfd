package com.ralsavia.paperlitsp.presentation.view.fragment;

import com.ralsavia.paperlitsp.presentation.presenter.AppListPresenter;
import com.ralsavia.paperlitsp.presentation.view.component.DialogManager;
import com.ralsavia.reader.tracking.Tracker;
import com.ralsavia.reader.tracking.ReaderTracker;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the injected fields of an SPAppListFragment. The field names differ from the provider
 * names: sessionProvider feeds readerTracker and navigationProvider feeds dialogManager.
 */
public final class AppListFragmentMembersInjector implements MembersInjector<SPAppListFragment> {
  private final Provider<ReaderTracker> sessionProvider;
  private final Provider<Tracker> analyticsProvider;
  private final Provider<AppListPresenter> presenterProvider;
  private final Provider<DialogManager> navigationProvider;

  /**
   * The null checks are asserts, so they run only when assertions are enabled. Otherwise a null
   * provider goes unnoticed until injectMembers calls get() on it.
   */
  public AppListFragmentMembersInjector(Provider<ReaderTracker> sessionProvider, Provider<Tracker> analyticsProvider, Provider<AppListPresenter> presenterProvider, Provider<DialogManager> navigationProvider) {  
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;
    assert navigationProvider != null;
    this.navigationProvider = navigationProvider;
  }

  public static MembersInjector<SPAppListFragment> create(Provider<ReaderTracker> sessionProvider, Provider<Tracker> analyticsProvider, Provider<AppListPresenter> presenterProvider, Provider<DialogManager> navigationProvider) {  
      return new AppListFragmentMembersInjector(sessionProvider, analyticsProvider, presenterProvider, navigationProvider);
  }

  @Override
  public void injectMembers(SPAppListFragment instance) {  
    // A null target throws at once instead of being skipped.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each provider is asked once per call, so every fragment gets whatever get() returns at that
    // moment.
    instance.readerTracker = sessionProvider.get();
    instance.analytics = analyticsProvider.get();
    instance.presenter = presenterProvider.get();
    instance.dialogManager = navigationProvider.get();
  }
}
