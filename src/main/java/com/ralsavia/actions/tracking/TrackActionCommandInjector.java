/*
 * Dagger members injector for TrackActionCommand. It assigns the tracker field from its Provider
 * each time injectMembers runs and throws NullPointerException for a null instance.
 */
package com.ralsavia.actions.tracking;

import com.ralsavia.reader.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TrackActionCommandInjector implements MembersInjector<TrackActionCommand> {
  private final Provider<Tracker> trackerProvider;

  public TrackActionCommandInjector(Provider<Tracker> trackerProvider) {
    assert trackerProvider != null;
    // A null provider is caught only when assertions are enabled; otherwise it fails at the first
    // get().
    this.trackerProvider = trackerProvider;
  }

  public static MembersInjector<TrackActionCommand> create(Provider<Tracker> trackerProvider) {
    return new TrackActionCommandInjector(trackerProvider);
  }

  @Override
  public void injectMembers(TrackActionCommand instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // A Tracker is requested per injection, so sharing depends on the provider's scope.
    instance.tracker = trackerProvider.get();
  }
}
