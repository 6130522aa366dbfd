/*
 * Fills the injectable members of the reader's screens and views by hand. Each handle method
 * builds the providers that one component's injector needs and injects at once. App-wide objects
 * are read from ReaderApp's singleton on every get call, so a provider returns whatever instance
 * the app holds at that moment. The reader activity and the reader view get their content loader
 * from one source, the app's API client, through contentLoaderProvider. The two input handlers do
 * nothing, so callers may invoke them in any order.
 */
package com.ralsavia.reader.pdf;

import com.ralsavia.paperlitcore.configuration.AppConfiguration;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.helpers.SearchHelper;
import com.ralsavia.reader.model.ContentLoader;
import com.ralsavia.reader.model.ReaderModel;
import com.ralsavia.reader.model.issue.IssueRepository;
import com.ralsavia.reader.pdf.annotations.article.ArticleAnnotationsActivity;
import com.ralsavia.reader.pdf.annotations.article.ArticleAnnotationsActivityMembersInjector;
import com.ralsavia.reader.pdf.input.AnnotationInput;
import com.ralsavia.reader.pdf.input.SelectionInput;
import com.ralsavia.reader.tracking.ReaderTracker;
import com.ralsavia.reader.tracking.Tracker;
import com.ralsavia.reader.util.ui.BrowserIconLoader;
import com.ralsavia.reader.utils.ReaderLoader;
import com.ralsavia.reader.utils.services.AnnotationStore;

import javax.inject.Provider;

/**
 * Injects the reader components handed to PdfReaderDispatcher with the app's singletons. The
 * reader loader, annotation store and search helper have no app-wide instance: each reader gets
 * its own.
 */
public class PdfReaderDelegate {

    public void handleReaderActivity(PPPdfReaderActivity activity) {
        // The nine providers are passed in the order PdfReaderActivityInjector.create declares
        // them, and injectMembers then fills the activity from them.
        PdfReaderActivityInjector.create(
                new Provider<ReaderModel>() {
                    @Override
                    public ReaderModel get() {
                        // The model is looked up when get runs, not when the provider is built, so
                        // the activity gets the model the app holds at injection time.
                        return ReaderApp.getInstance().getReaderModel();
                    }
                },
                new Provider<ReaderLoader>() {
                    @Override
                    public ReaderLoader get() {
                        return new ReaderLoader();
                    }
                },
                new Provider<ReaderTracker>() {
                    @Override
                    public ReaderTracker get() {
                        return ReaderApp.getInstance().getReaderTracker();
                    }
                },
                new Provider<AnnotationStore>() {
                    @Override
                    public AnnotationStore get() {
                        return new AnnotationStore();
                    }
                },
                new Provider<SearchHelper>() {
                    @Override
                    public SearchHelper get() {
                        return new SearchHelper();
                    }
                },
                new Provider<Tracker>() {
                    @Override
                    public Tracker get() {
                        return ReaderApp.getInstance().getTracker();
                    }
                },
                new Provider<IssueRepository>() {
                    @Override
                    public IssueRepository get() {
                        return ReaderApp.getInstance().getIssueDetails();
                    }
                },
                new Provider<BrowserIconLoader>() {
                    @Override
                    public BrowserIconLoader get() {
                        return ReaderApp.getInstance().getIconLoader();
                    }
                },
                contentLoaderProvider()).injectMembers(activity);
    }

    public void handleAnnotationInput(AnnotationInput input) {
        // An annotation input has no members to inject.
    }

    public void handleReaderView(PPReaderView view) {
        // The view's field is set directly, with no injector. It gets the same API client that the
        // reader activity receives as its ContentLoader.
        view.contentLoader = contentLoaderProvider().get();
    }

    public void handleSelectionInput(SelectionInput input) {
        // A selection input has no members to inject.
    }

    public void handleArticleAnnotations(ArticleAnnotationsActivity activity) {
        // The article annotations screen receives only the app configuration, which is read from
        // ReaderApp when the injector asks for it.
        ArticleAnnotationsActivityMembersInjector.create(new Provider<AppConfiguration>() {
            @Override
            public AppConfiguration get() {
                return ReaderApp.getInstance().getConfiguration();
            }
        }).injectMembers(activity);
    }

    /**
     * A new provider is built on each call, but every provider resolves to ReaderApp's API client,
     * so the activity and the view share one loader.
     */
    private static Provider<ContentLoader> contentLoaderProvider() {
        return new Provider<ContentLoader>() {
            @Override
            public ContentLoader get() {
                return ReaderApp.getInstance().getApiClient();
            }
        };
    }
}
