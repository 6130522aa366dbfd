/*
 * Builds IssueLoader instances for the dagger graph: each get or createIssueLoader call reads one
 * value from each of the five providers, passes them to the IssueLoader constructor, then runs the
 * members injector on the new object before returning it. create is a static shortcut to the
 * constructor. The class implements the raw Factory type, so get returns Object and callers must
 * cast.
 */
package com.ralsavia.reader.model.issue;

import com.ralsavia.paperlitcore.api.DownloadTracker;
import com.ralsavia.paperlitcore.content.ContentProvider;
import com.ralsavia.reader.concurrency.executors.BackgroundExecutor;
import com.ralsavia.reader.concurrency.executors.MainThreadExecutor;
import com.ralsavia.reader.util.loader.ImageLoader;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class IssueLoaderFactory implements Factory {
  private final MembersInjector<IssueLoader> membersInjector;
  private final Provider<DownloadTracker> ralsaviaServiceProvider;
  private final Provider<ImageLoader> fileCacheProvider;
  private final Provider<BackgroundExecutor> backgroundExecutorProvider;
  private final Provider<MainThreadExecutor> mainThreadExecutorProvider;
  private final Provider<ContentProvider> contentProviderProvider;

  @Override
  public Object get() {
    return createIssueLoader();
  }

  public IssueLoaderFactory(
      MembersInjector<IssueLoader> membersInjector,
      Provider<DownloadTracker> ralsaviaServiceProvider,
      Provider<ImageLoader> fileCacheProvider,
      Provider<BackgroundExecutor> backgroundExecutorProvider,
      Provider<MainThreadExecutor> mainThreadExecutorProvider,
      Provider<ContentProvider> contentProviderProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails with NullPointerException only when createIssueLoader calls get on it.
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert ralsaviaServiceProvider != null;
    this.ralsaviaServiceProvider = ralsaviaServiceProvider;
    assert fileCacheProvider != null;
    this.fileCacheProvider = fileCacheProvider;
    assert backgroundExecutorProvider != null;
    this.backgroundExecutorProvider = backgroundExecutorProvider;
    assert mainThreadExecutorProvider != null;
    this.mainThreadExecutorProvider = mainThreadExecutorProvider;
    assert contentProviderProvider != null;
    this.contentProviderProvider = contentProviderProvider;
  }

  /**
   * Constructor injection comes first and member injection second, so injected members are set
   * after the constructor's final fields; a new loader is built on every call.
   */
  public IssueLoader createIssueLoader() {
    return MembersInjectors.injectMembers(
        membersInjector,
        new IssueLoader(
            ralsaviaServiceProvider.get(),
            fileCacheProvider.get(),
            backgroundExecutorProvider.get(),
            mainThreadExecutorProvider.get(),
            contentProviderProvider.get()));
  }

  /**
   * Returns the factory typed as Factory<IssueLoader> even though the class itself implements the
   * raw type.
   */
  public static Factory<IssueLoader> create(
      MembersInjector<IssueLoader> membersInjector,
      Provider<DownloadTracker> ralsaviaServiceProvider,
      Provider<ImageLoader> fileCacheProvider,
      Provider<BackgroundExecutor> backgroundExecutorProvider,
      Provider<MainThreadExecutor> mainThreadExecutorProvider,
      Provider<ContentProvider> contentProviderProvider) {
    return new IssueLoaderFactory(
        membersInjector,
        ralsaviaServiceProvider,
        fileCacheProvider,
        backgroundExecutorProvider,
        mainThreadExecutorProvider,
        contentProviderProvider);
  }
}
