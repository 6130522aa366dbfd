/*
 * Sets the three fields of a CreditsModel (image loader, context and app configuration) from
 * providers held since construction. CreditsModel reads all three in its load steps, so this
 * injection has to complete before those steps run.
 */
package com.ralsavia.paperlitsp.presentation.view.model;

import android.content.Context;

import com.ralsavia.paperlitcore.configuration.AppConfiguration;
import com.ralsavia.reader.util.ui.BrowserIconLoader;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CreditsModelMembersInjector implements MembersInjector<CreditsModel> {
  private final Provider<BrowserIconLoader> imageLoaderProvider;
  private final Provider<Context> contextProvider;
  private final Provider<AppConfiguration> configurationProvider;

  /**
   * The null checks are asserts, so they run only when assertions are enabled.
   */
  public CreditsModelMembersInjector(Provider<BrowserIconLoader> imageLoaderProvider, Provider<Context> contextProvider, Provider<AppConfiguration> configurationProvider) {  
    assert imageLoaderProvider != null;
    this.imageLoaderProvider = imageLoaderProvider;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
  }

  public static MembersInjector<CreditsModel> create(Provider<BrowserIconLoader> imageLoaderProvider, Provider<Context> contextProvider, Provider<AppConfiguration> configurationProvider) {  
      return new CreditsModelMembersInjector(imageLoaderProvider, contextProvider, configurationProvider);
  }

  @Override
  public void injectMembers(CreditsModel instance) {  
    // A null model is rejected with an exception before any provider is queried.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each provider is queried on every call, so whether models share instances depends on the
    // providers' bindings.
    instance.imageLoader = imageLoaderProvider.get();
    instance.context = contextProvider.get();
    instance.configuration = configurationProvider.get();
  }
}
