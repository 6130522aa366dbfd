/*
 * Builds each generated MembersInjector with providers wrapping values from the ReaderApp instance
 * and runs it on the given object, so the target's injected fields are filled at call time. Shared
 * services come from ReaderApp, while the issue list fragment also gets objects made fresh on each
 * call.
 */
package com.ralsavia.paperlitsp.di.injector;

import com.ralsavia.paperlitsp.presentation.presenter.IssueListPresenter;
import com.ralsavia.paperlitsp.presentation.view.ViewOptions;
import com.ralsavia.paperlitsp.presentation.view.component.DialogManager;
import com.ralsavia.paperlitsp.presentation.view.fragment.MainPublicationIssueSelectionFragment;
import com.ralsavia.paperlitsp.presentation.view.fragment.MainPublicationIssueSelectionFragmentMembersInjector;
import com.ralsavia.paperlitsp.presentation.view.model.CreditsModel;
import com.ralsavia.paperlitsp.presentation.view.model.CreditsModelMembersInjector;
import com.ralsavia.paperlitsp.push.GcmIntentService;
import com.ralsavia.paperlitsp.push.GcmIntentServiceMembersInjector;
import com.ralsavia.paperlitsp.push.PushRegistrationTask;
import com.ralsavia.paperlitsp.push.PushRegistrationTaskMembersInjector;
import com.ralsavia.reader.ReaderApp;

import javax.inject.Provider;

/**
 * Fills the injected fields of the app's services, models and fragments with the singletons
 * that ReaderApp holds. The issue list gets its own presenter, view options and dialog manager.
 */
public final class FragmentInjector {

    /**
     * No instances are made; only the static inject methods are used.
     */
    private FragmentInjector() {
    }

    public static void inject(final GcmIntentService service) {
        // The tracker is read when inject runs, so ReaderApp must already hold it at that point.
        GcmIntentServiceMembersInjector.create(of(ReaderApp.getInstance().getTracker())).injectMembers(service);
    }

    public static void inject(final CreditsModel model) {
        ReaderApp app = ReaderApp.getInstance();
        CreditsModelMembersInjector.create(of(app.getIconLoader()), of(app), of(app.getConfiguration()))
                .injectMembers(model);
    }

    public static void inject(final PushRegistrationTask task) {
        ReaderApp app = ReaderApp.getInstance();
        PushRegistrationTaskMembersInjector.create(of(app.getTracker()), of(app.getApiClient()))
                .injectMembers(task);
    }

    public static void inject(final MainPublicationIssueSelectionFragment fragment) {
        ReaderApp app = ReaderApp.getInstance();
        // A new IssueListPresenter, ViewOptions and DialogManager are made on every call, so two
        // fragments never share them, while the other values are the app's own instances.
        MainPublicationIssueSelectionFragmentMembersInjector.create(of(app.getArchiveStatusChecker()),
                of(new IssueListPresenter(app.getApiClient(), app.getBackgroundExecutor(),
                        app.getMainThreadExecutor())),
                of(app.getThemeManager()), of(new ViewOptions(app)), of(app.getReaderTracker()),
                of(app.getBillingService()), of(app.getApiClient()), of(new DialogManager()),
                of(app.getConfiguration()))
                .injectMembers(fragment);
    }

    /**
     * Each injection asks its providers once, right after they are made.
     */
    private static <T> Provider<T> of(final T value) {
        // Every get() returns the same instance passed in; nothing is created lazily, so each
        // value is built even if it is never asked for.
        return new Provider<T>() {
            @Override
            public T get() {
                return value;
            }
        };
    }
}
