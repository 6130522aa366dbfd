/*
 * Dagger members injector for TrackStateCommand. It copies a Tracker from its Provider into the
 * command's package-private field and rejects a null target with NullPointerException.
 */
package com.ralsavia.actions.tracking;

import com.ralsavia.reader.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TrackStateCommandInjector implements MembersInjector<TrackStateCommand> {
  private final Provider<Tracker> trackerProvider;

  public TrackStateCommandInjector(Provider<Tracker> trackerProvider) {
    assert trackerProvider != null;
    // The assert guards against a null provider only when assertions are enabled.
    this.trackerProvider = trackerProvider;
  }

  public static MembersInjector<TrackStateCommand> create(Provider<Tracker> trackerProvider) {
    return new TrackStateCommandInjector(trackerProvider);
  }

  @Override
  public void injectMembers(TrackStateCommand instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get() runs on every injection, so instances share a Tracker only if the provider returns the
    // same one.
    instance.tracker = trackerProvider.get();
  }
}
