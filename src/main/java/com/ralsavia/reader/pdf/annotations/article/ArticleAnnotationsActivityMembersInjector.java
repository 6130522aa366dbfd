/*
 * Dagger members injector for ArticleAnnotationsActivity. Each injectMembers call takes an
 * AppConfiguration from the provider and assigns it to the activity's package-visible
 * configuration field. create is a factory wrapper around the constructor. A null activity throws
 * NullPointerException.
 */
package com.ralsavia.reader.pdf.annotations.article;

import com.ralsavia.paperlitcore.configuration.AppConfiguration;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ArticleAnnotationsActivityMembersInjector implements MembersInjector<ArticleAnnotationsActivity> {
  private final Provider<AppConfiguration> configurationProvider;

  public ArticleAnnotationsActivityMembersInjector(Provider<AppConfiguration> configurationProvider) {  
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
  }

  public static MembersInjector<ArticleAnnotationsActivity> create(Provider<AppConfiguration> configurationProvider) {    
    return new ArticleAnnotationsActivityMembersInjector(configurationProvider);
  }

  @Override
  public void injectMembers(ArticleAnnotationsActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.configuration = configurationProvider.get();
  } 
}
