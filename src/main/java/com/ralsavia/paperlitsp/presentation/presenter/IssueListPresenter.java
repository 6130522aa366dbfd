/*
 * Drives the issue list: loadIssues fetches a publication off the main thread, turns its valid
 * issues into models and posts them, or the error, back to the view through mainThreadExecutor.
 * Each load takes a number from loadGeneration, and a delivery is dropped unless that number is
 * still current and a view is attached, so detachView, pause and a newer loadIssues all void a
 * load already running. The fields carry no locks; only the posted deliveries and the public
 * methods touch them, and the background step reads nothing but its captured arguments.
 */
package com.ralsavia.paperlitsp.presentation.presenter;

import android.content.Context;

import com.ralsavia.paperlitcore.api.ApiException;
import com.ralsavia.paperlitcore.api.DownloadTracker;
import com.ralsavia.paperlitcore.domain.PublicationIssue;
import com.ralsavia.paperlitcore.domain.PublicationList;
import com.ralsavia.paperlitsp.model.IssueModel;
import com.ralsavia.paperlitsp.presentation.view.IssueListView;
import com.ralsavia.reader.concurrency.executors.BackgroundExecutor;
import com.ralsavia.reader.concurrency.executors.MainThreadExecutor;
import com.ralsavia.reader.model.issue.IssueStatus;
import com.ralsavia.reader.util.logging.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a publication's issues in the background and hands them to the view on the main thread.
 * A load still running at pause is dropped and the view marked for refresh; resume loads again.
 * A failed load is shown as a loading error and offers a retry. Only the latest load reaches the
 * view.
 */
public class IssueListPresenter {

    private final DownloadTracker downloadTracker;
    private final BackgroundExecutor backgroundExecutor;
    private final MainThreadExecutor mainThreadExecutor;

    /**
     * Null between detachView and the next attachView; every view call checks it first.
     */
    private IssueListView view;
    private IssueModel selectedIssue;
    private String publicationId;
    /**
     * True from loadIssues until a current delivery lands, so pause knows whether a result is
     * still owed.
     */
    private boolean loading;
    /**
     * Bumped on each load, detach and paused load; for example, a load started as 3 is ignored
     * once a later loadIssues has made the number 4.
     */
    private int loadGeneration;

    public IssueListPresenter(final DownloadTracker downloadTracker,
                              final BackgroundExecutor backgroundExecutor,
                              final MainThreadExecutor mainThreadExecutor) {
        this.downloadTracker = downloadTracker;
        this.backgroundExecutor = backgroundExecutor;
        this.mainThreadExecutor = mainThreadExecutor;
    }

    public void attachView(final IssueListView view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
        loading = false;
        // Bumping the number voids any result already posted for the old view.
        loadGeneration++;
    }

    public void loadIssues(final String publicationId) {
        this.publicationId = publicationId;
        // Captured as final for the background task; the runnable reads the parameter, not the
        // field, so a later call changing the field does not alter this fetch.
        final int generation = ++loadGeneration;
        loading = true;
        if (view != null) {
            view.showLoader();
        }
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PublicationList publication = downloadTracker.getPublication(publicationId);
                    deliverIssues(generation, toModels(publicationId, publication));
                } catch (ApiException | IOException e) {
                    AppLogger.error("Issues of " + publicationId + " not loaded: " + e.getMessage());
                    deliverError(generation, e.getMessage());
                }
            }
        });
    }

    /**
     * Nothing to do: the loadIssues that the caller runs next drops a load still under way.
     */
    public void retry() {
    }

    public void pause() {
        if (loading) {
            // Voids the running load so its result never reaches the view, which is marked to
            // refresh instead.
            loadGeneration++;
            loading = false;
            if (view != null) {
                view.markRefreshNeeded();
            }
        }
    }

    public void resume(final Context context) {
        if (view != null) {
            view.clearRefreshNeeded();
        }
        // Reloads whenever an id was loaded before, whether or not pause dropped a load.
        if (publicationId != null) {
            loadIssues(publicationId);
        }
    }

    public IssueModel getSelectedIssue() {
        return selectedIssue;
    }

    public void selectIssue(final IssueModel issue) {
        selectedIssue = issue;
        // A null issue clears the stored selection but leaves the view's pending selection as it
        // was.
        if (view != null && issue != null) {
            view.setPendingSelection(issue.getId(), issue.getPublicationId());
        }
    }

    /**
     * The list has shown the new issues and their selection, so the loader goes away.
     */
    public void onSelectionDone() {
        if (view != null) {
            view.hideLoader();
        }
    }

    private List<IssueModel> toModels(final String publicationId, final PublicationList publication) {
        List<IssueModel> models = new ArrayList<>();
        // A null or invalid publication, or invalid issues, give fewer models, down to an empty
        // list rather than an error; every model starts as AVAILABLE.
        if (publication != null && publication.isValid()) {
            for (PublicationIssue issue : publication.getIssues()) {
                if (issue != null && issue.isValid()) {
                    models.add(new IssueModel(issue.getIssueId(), publicationId, issue.getTitle(),
                            issue.getCoverUrl(), IssueStatus.AVAILABLE));
                }
            }
        }
        return models;
    }

    private void deliverIssues(final int generation, final List<IssueModel> issues) {
        mainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (generation != loadGeneration || view == null) {
                    return;
                }
                loading = false;
                // A non-empty list hides the loader in onSelectionDone, once it is shown.
                if (issues.isEmpty()) {
                    view.hideLoader();
                }
                view.renderIssues(issues);
            }
        });
    }

    private void deliverError(final int generation, final String message) {
        mainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (generation != loadGeneration || view == null) {
                    return;
                }
                loading = false;
                // The loader goes before the error text and the retry dialog appear.
                view.hideLoader();
                view.showLoadingError(message);
                view.showRetryDialog();
            }
        });
    }
}
