/*
 * Sets the four injected fields of an SPAppListFragment (reader tracker, analytics tracker,
 * presenter and dialog manager) from providers given at construction. Callers build it with create
 * or the constructor, then call injectMembers once per fragment instance before the fragment uses
 * those fields.
 */
package com.ralsavia.paperlitsp.presentation.view.fragment;

import com.ralsavia.paperlitsp.presentation.presenter.AppListPresenter;
import com.ralsavia.paperlitsp.presentation.view.component.DialogManager;
import com.ralsavia.reader.tracking.Tracker;
import com.ralsavia.reader.tracking.ReaderTracker;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the injected fields of an SPAppListFragment.
 */
public final class AppListFragmentMembersInjector implements MembersInjector<SPAppListFragment> {
  /**
   * One provider per injected field; each is queried afresh on every injectMembers call.
   */
  private final Provider<ReaderTracker> readerTrackerProvider;
  private final Provider<Tracker> analyticsProvider;
  private final Provider<AppListPresenter> presenterProvider;
  private final Provider<DialogManager> dialogManagerProvider;

  public AppListFragmentMembersInjector(Provider<ReaderTracker> readerTrackerProvider, Provider<Tracker> analyticsProvider, Provider<AppListPresenter> presenterProvider, Provider<DialogManager> dialogManagerProvider) {  
    // These checks run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails only when injectMembers calls get on it.
    assert readerTrackerProvider != null;
    this.readerTrackerProvider = readerTrackerProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;
    assert dialogManagerProvider != null;
    this.dialogManagerProvider = dialogManagerProvider;
  }

  /**
   * Static factory returning the injector typed as MembersInjector, with the same arguments and
   * checks as the constructor.
   */
  public static MembersInjector<SPAppListFragment> create(Provider<ReaderTracker> readerTrackerProvider, Provider<Tracker> analyticsProvider, Provider<AppListPresenter> presenterProvider, Provider<DialogManager> dialogManagerProvider) {  
      return new AppListFragmentMembersInjector(readerTrackerProvider, analyticsProvider, presenterProvider, dialogManagerProvider);
  }

  @Override
  public void injectMembers(SPAppListFragment instance) {  
    // A null fragment is rejected before any provider is queried, so no provider work happens for
    // it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are filled in this order, so if a provider throws, the fields before it stay set and
    // the rest keep their old values.
    instance.readerTracker = readerTrackerProvider.get();
    instance.analytics = analyticsProvider.get();
    instance.presenter = presenterProvider.get();
    instance.dialogManager = dialogManagerProvider.get();
  }
}
