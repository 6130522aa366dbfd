/*
 * Dagger members injector that fills SaveSettingCommand's tracker field from a Provider. The
 * create method builds one; injectMembers rejects a null target and asks the provider for a
 * Tracker on every call.
 */
package com.ralsavia.actions.adv;

import com.ralsavia.reader.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SaveSettingCommandInjector implements MembersInjector<SaveSettingCommand> {
  private final Provider<Tracker> trackerProvider;

  public SaveSettingCommandInjector(Provider<Tracker> trackerProvider) {
    // The assert only runs when assertions are enabled; otherwise a null provider is stored and
    // fails later at get().
    assert trackerProvider != null;
    this.trackerProvider = trackerProvider;
  }

  public static MembersInjector<SaveSettingCommand> create(Provider<Tracker> trackerProvider) {
    return new SaveSettingCommandInjector(trackerProvider);
  }

  @Override
  public void injectMembers(SaveSettingCommand instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get() is called on each injection, so whether instances share one Tracker depends on the
    // provider's scope.
    instance.tracker = trackerProvider.get();
  }
}
