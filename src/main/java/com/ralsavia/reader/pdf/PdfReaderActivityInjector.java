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

/**
 * Copies one value from each provider into the activity's fields. Each provider is asked once per
 * injectMembers call.
 */
public final class PdfReaderActivityInjector implements MembersInjector<PPPdfReaderActivity> {
  private final Provider<ReaderModel> readerModelProvider;
  private final Provider<ReaderLoader> loaderProvider;
  private final Provider<ReaderTracker> bookmarkProvider;
  private final Provider<AnnotationStore> annotationProvider;
  private final Provider<SearchHelper> searchProvider;
  private final Provider<Tracker> audioProvider;
  private final Provider<IssueRepository> issueProvider;
  private final Provider<BrowserIconLoader> viewProvider;
  private final Provider<ContentLoader> modelProvider;

  public PdfReaderActivityInjector(
      Provider<ReaderModel> readerModelProvider,
      Provider<ReaderLoader> loaderProvider,
      Provider<ReaderTracker> bookmarkProvider,
      Provider<AnnotationStore> annotationProvider,
      Provider<SearchHelper> searchProvider,
      Provider<Tracker> audioProvider,
      Provider<IssueRepository> issueProvider,
      Provider<BrowserIconLoader> viewProvider,
      Provider<ContentLoader> modelProvider) {
    // These checks only run with assertions enabled. Otherwise a null provider fails later, during
    // injectMembers.
    assert readerModelProvider != null;
    this.readerModelProvider = readerModelProvider;
    assert loaderProvider != null;
    this.loaderProvider = loaderProvider;
    assert bookmarkProvider != null;
    this.bookmarkProvider = bookmarkProvider;
    assert annotationProvider != null;
    this.annotationProvider = annotationProvider;
    assert searchProvider != null;
    this.searchProvider = searchProvider;
    assert audioProvider != null;
    this.audioProvider = audioProvider;
    assert issueProvider != null;
    this.issueProvider = issueProvider;
    assert viewProvider != null;
    this.viewProvider = viewProvider;
    assert modelProvider != null;
    this.modelProvider = modelProvider;
  }

  public static MembersInjector<PPPdfReaderActivity> create(
      Provider<ReaderModel> readerModelProvider,
      Provider<ReaderLoader> loaderProvider,
      Provider<ReaderTracker> bookmarkProvider,
      Provider<AnnotationStore> annotationProvider,
      Provider<SearchHelper> searchProvider,
      Provider<Tracker> audioProvider,
      Provider<IssueRepository> issueProvider,
      Provider<BrowserIconLoader> viewProvider,
      Provider<ContentLoader> modelProvider) {
    return new PdfReaderActivityInjector(
        readerModelProvider,
        loaderProvider,
        bookmarkProvider,
        annotationProvider,
        searchProvider,
        audioProvider,
        issueProvider,
        viewProvider,
        modelProvider);
  }

  @Override
  public void injectMembers(PPPdfReaderActivity instance) {
    // This check always runs, independent of assertion settings.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.readerModel = readerModelProvider.get();
    instance.loader = loaderProvider.get();
    // These three members are set through ActivityInjector, which receives the provider itself
    // rather than a value taken from it.
    ActivityInjector.injectReaderTracker(instance, bookmarkProvider);
    ActivityInjector.injectAnnotationStore(instance, annotationProvider);
    ActivityInjector.injectSearchHelper(instance, searchProvider);
    instance.tracker = audioProvider.get();
    instance.issueRepository = issueProvider.get();
    instance.iconLoader = viewProvider.get();
    instance.contentLoader = modelProvider.get();
  }
}
