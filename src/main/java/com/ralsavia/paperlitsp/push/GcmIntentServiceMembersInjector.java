/*
 * Sets the analytics tracker of a GcmIntentService from a provider held since construction, and
 * rejects a null service with an exception.
 */
package com.ralsavia.paperlitsp.push;

import com.ralsavia.reader.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GcmIntentServiceMembersInjector implements MembersInjector<GcmIntentService> {
  private final Provider<Tracker> analyticsProvider;

  public GcmIntentServiceMembersInjector(Provider<Tracker> analyticsProvider) {  
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  public static MembersInjector<GcmIntentService> create(Provider<Tracker> analyticsProvider) {  
      return new GcmIntentServiceMembersInjector(analyticsProvider);
  }

  @Override
  public void injectMembers(GcmIntentService instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is queried on every call; the service reads this field when reporting errors.
    instance.analytics = analyticsProvider.get();
  }
}
