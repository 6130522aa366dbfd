package com.ralsavia.paperlitsp.di.injector;

import android.content.Context;

import com.ralsavia.billing.services.BillingService;
import com.ralsavia.paperlitcore.api.DownloadTracker;
import com.ralsavia.paperlitcore.configuration.AppConfiguration;
import com.ralsavia.paperlitcore.configuration.ThemeManager;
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
import com.ralsavia.reader.model.archive.ArchiveStatusChecker;
import com.ralsavia.reader.tracking.ReaderTracker;
import com.ralsavia.reader.tracking.Tracker;
import com.ralsavia.reader.util.ui.BrowserIconLoader;

import javax.inject.Provider;

/**
 * Fills the injected fields of the app's services, models and fragments with the singletons
 * that ReaderApp holds. The issue list gets its own presenter, view options and dialog manager.
 */
public final class FragmentInjector {

    private FragmentInjector() {
    }

    public static void inject(final GcmIntentService service) {
        GcmIntentServiceMembersInjector.create(tracker()).injectMembers(service);
    }

    public static void inject(final CreditsModel model) {
        CreditsModelMembersInjector.create(iconLoader(), context(), configuration())
                .injectMembers(model);
    }

    public static void inject(final PushRegistrationTask task) {
        PushRegistrationTaskMembersInjector.create(tracker(), downloadTracker()).injectMembers(task);
    }

    public static void inject(final MainPublicationIssueSelectionFragment fragment) {
        MainPublicationIssueSelectionFragmentMembersInjector.create(archiveStatusChecker(),
                issueListPresenter(), themeManager(), viewOptions(), readerTracker(),
                billingService(), downloadTracker(), dialogManager(), configuration())
                .injectMembers(fragment);
    }

    private static ReaderApp app() {
        return ReaderApp.getInstance();
    }

    private static Provider<Tracker> tracker() {
        return new Provider<Tracker>() {
            @Override
            public Tracker get() {
                return app().getTracker();
            }
        };
    }

    private static Provider<ReaderTracker> readerTracker() {
        return new Provider<ReaderTracker>() {
            @Override
            public ReaderTracker get() {
                return app().getReaderTracker();
            }
        };
    }

    private static Provider<DownloadTracker> downloadTracker() {
        return new Provider<DownloadTracker>() {
            @Override
            public DownloadTracker get() {
                return app().getApiClient();
            }
        };
    }

    private static Provider<BrowserIconLoader> iconLoader() {
        return new Provider<BrowserIconLoader>() {
            @Override
            public BrowserIconLoader get() {
                return app().getIconLoader();
            }
        };
    }

    private static Provider<Context> context() {
        return new Provider<Context>() {
            @Override
            public Context get() {
                return app();
            }
        };
    }

    private static Provider<AppConfiguration> configuration() {
        return new Provider<AppConfiguration>() {
            @Override
            public AppConfiguration get() {
                return app().getConfiguration();
            }
        };
    }

    private static Provider<ThemeManager> themeManager() {
        return new Provider<ThemeManager>() {
            @Override
            public ThemeManager get() {
                return app().getThemeManager();
            }
        };
    }

    private static Provider<BillingService> billingService() {
        return new Provider<BillingService>() {
            @Override
            public BillingService get() {
                return app().getBillingService();
            }
        };
    }

    private static Provider<ArchiveStatusChecker> archiveStatusChecker() {
        return new Provider<ArchiveStatusChecker>() {
            @Override
            public ArchiveStatusChecker get() {
                return app().getArchiveStatusChecker();
            }
        };
    }

    private static Provider<IssueListPresenter> issueListPresenter() {
        return new Provider<IssueListPresenter>() {
            @Override
            public IssueListPresenter get() {
                return new IssueListPresenter(app().getApiClient(), app().getBackgroundExecutor(),
                        app().getMainThreadExecutor());
            }
        };
    }

    private static Provider<ViewOptions> viewOptions() {
        return new Provider<ViewOptions>() {
            @Override
            public ViewOptions get() {
                return new ViewOptions(app());
            }
        };
    }

    private static Provider<DialogManager> dialogManager() {
        return new Provider<DialogManager>() {
            @Override
            public DialogManager get() {
                return new DialogManager();
            }
        };
    }
}
