/*
 * Dagger members injector that sets AnalyticsCommand's package-private tracker field. It draws a
 * fresh value from the Tracker provider on each injectMembers call and throws on a null target.
 */
package com.ralsavia.actions.tracking;

import com.ralsavia.reader.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AnalyticsCommandInjector implements MembersInjector<AnalyticsCommand> {
  private final Provider<Tracker> trackerProvider;

  public AnalyticsCommandInjector(Provider<Tracker> trackerProvider) {
    assert trackerProvider != null;
    // The null check is an assert, so it has no effect unless assertions are enabled at runtime.
    this.trackerProvider = trackerProvider;
  }

  public static MembersInjector<AnalyticsCommand> create(Provider<Tracker> trackerProvider) {
    return new AnalyticsCommandInjector(trackerProvider);
  }

  @Override
  public void injectMembers(AnalyticsCommand instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Whether commands share one Tracker depends on how the provider is scoped.
    instance.tracker = trackerProvider.get();
  }
}
