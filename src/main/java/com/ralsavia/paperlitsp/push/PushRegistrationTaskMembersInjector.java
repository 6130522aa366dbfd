/*
 * Sets the analytics tracker and check-in service of a PushRegistrationTask from providers held
 * since construction. Both are used during run, so this injection has to complete before the task
 * runs.
 */
package com.ralsavia.paperlitsp.push;

import com.ralsavia.paperlitcore.api.DownloadTracker;
import com.ralsavia.reader.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PushRegistrationTaskMembersInjector implements MembersInjector<PushRegistrationTask> {
  private final Provider<Tracker> analyticsProvider;
  private final Provider<DownloadTracker> checkInServiceProvider;

  public PushRegistrationTaskMembersInjector(Provider<Tracker> analyticsProvider, Provider<DownloadTracker> checkInServiceProvider) {  
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
    assert checkInServiceProvider != null;
    this.checkInServiceProvider = checkInServiceProvider;
  }

  public static MembersInjector<PushRegistrationTask> create(Provider<Tracker> analyticsProvider, Provider<DownloadTracker> checkInServiceProvider) {  
      return new PushRegistrationTaskMembersInjector(analyticsProvider, checkInServiceProvider);
  }

  @Override
  public void injectMembers(PushRegistrationTask instance) {  
    // A null task is rejected with an exception before either provider is queried.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each provider is queried on every call, and the fields are filled in order, so a throwing
    // provider leaves the later field unset.
    instance.analytics = analyticsProvider.get();
    instance.checkInService = checkInServiceProvider.get();
  }
}
