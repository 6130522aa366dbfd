/*
 * Fills the dependency fields of a PPPdfReaderActivity for dagger: it holds nine providers and, in
 * injectMembers, reads a value from each and assigns it to the matching activity field. Three of
 * them, the reader tracker, annotation store and search helper, are handed as providers to
 * ActivityInjector's static helpers instead of being assigned here. The class keeps no other
 * state, so one instance can inject any number of activities.
 */
package com.ralsavia.reader.pdf;

import com.ralsavia.reader.tracking.Tracker;
import com.ralsavia.reader.tracking.ReaderTracker;
import com.ralsavia.reader.helpers.SearchHelper;
import com.ralsavia.reader.utils.ReaderLoader;
import com.ralsavia.reader.utils.services.AnnotationStore;
import com.ralsavia.reader.util.ui.BrowserIconLoader;
import com.ralsavia.reader.model.ContentLoader;
import com.ralsavia.reader.model.ReaderModel;
import com.ralsavia.reader.model.issue.IssueRepository;
import com.ralsavia.readers.ActivityInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PdfReaderActivityInjector implements MembersInjector<PPPdfReaderActivity> {
  private final Provider<ReaderModel> readerModelProvider;
  private final Provider<ReaderLoader> loaderProvider;
  private final Provider<ReaderTracker> readerTrackerProvider;
  private final Provider<AnnotationStore> annotationProvider;
  private final Provider<SearchHelper> searchProvider;
  private final Provider<Tracker> trackerProvider;
  private final Provider<IssueRepository> issueProvider;
  private final Provider<BrowserIconLoader> iconLoaderProvider;
  private final Provider<ContentLoader> contentLoaderProvider;

  public PdfReaderActivityInjector(
      Provider<ReaderModel> readerModelProvider,
      Provider<ReaderLoader> loaderProvider,
      Provider<ReaderTracker> readerTrackerProvider,
      Provider<AnnotationStore> annotationProvider,
      Provider<SearchHelper> searchProvider,
      Provider<Tracker> trackerProvider,
      Provider<IssueRepository> issueProvider,
      Provider<BrowserIconLoader> iconLoaderProvider,
      Provider<ContentLoader> contentLoaderProvider) {
    // These asserts run only when assertions are enabled; otherwise a null provider is stored and
    // fails only when injectMembers calls it.
    assert readerModelProvider != null;
    this.readerModelProvider = readerModelProvider;
    assert loaderProvider != null;
    this.loaderProvider = loaderProvider;
    assert readerTrackerProvider != null;
    this.readerTrackerProvider = readerTrackerProvider;
    assert annotationProvider != null;
    this.annotationProvider = annotationProvider;
    assert searchProvider != null;
    this.searchProvider = searchProvider;
    assert trackerProvider != null;
    this.trackerProvider = trackerProvider;
    assert issueProvider != null;
    this.issueProvider = issueProvider;
    assert iconLoaderProvider != null;
    this.iconLoaderProvider = iconLoaderProvider;
    assert contentLoaderProvider != null;
    this.contentLoaderProvider = contentLoaderProvider;
  }

  /**
   * Static shortcut to the constructor, typed as the MembersInjector interface.
   */
  public static MembersInjector<PPPdfReaderActivity> create(
      Provider<ReaderModel> readerModelProvider,
      Provider<ReaderLoader> loaderProvider,
      Provider<ReaderTracker> readerTrackerProvider,
      Provider<AnnotationStore> annotationProvider,
      Provider<SearchHelper> searchProvider,
      Provider<Tracker> trackerProvider,
      Provider<IssueRepository> issueProvider,
      Provider<BrowserIconLoader> iconLoaderProvider,
      Provider<ContentLoader> contentLoaderProvider) {
    return new PdfReaderActivityInjector(
        readerModelProvider,
        loaderProvider,
        readerTrackerProvider,
        annotationProvider,
        searchProvider,
        trackerProvider,
        issueProvider,
        iconLoaderProvider,
        contentLoaderProvider);
  }

  /**
   * A null activity is rejected with NullPointerException before any provider is called. Fields
   * are set in the order written, and each receives whatever its provider returns on this call.
   */
  @Override
  public void injectMembers(PPPdfReaderActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.readerModel = readerModelProvider.get();
    instance.loader = loaderProvider.get();
    // These helpers receive the provider itself, so when and whether get is called for these three
    // is decided inside ActivityInjector.
    ActivityInjector.injectReaderTracker(instance, readerTrackerProvider);
    ActivityInjector.injectAnnotationStore(instance, annotationProvider);
    ActivityInjector.injectSearchHelper(instance, searchProvider);
    instance.tracker = trackerProvider.get();
    instance.issueRepository = issueProvider.get();
    instance.iconLoader = iconLoaderProvider.get();
    instance.contentLoader = contentLoaderProvider.get();
  }
}
