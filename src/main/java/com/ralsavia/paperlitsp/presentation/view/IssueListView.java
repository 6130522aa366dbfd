/*
 * Declares the calls a presenter makes to show the loader, render or update issues, mark a pending
 * selection, flag a needed refresh and report a loading error with a retry offer.
 */
package com.ralsavia.paperlitsp.presentation.view;

import com.ralsavia.paperlitsp.model.IssueModel;

import java.util.List;

/**
 * The view that IssueListPresenter drives. The presenter calls it on the main thread only.
 */
public interface IssueListView {

    String getPublicationId();

    void renderIssues(List<IssueModel> issues);

    void updateIssues(List<IssueModel> issues);

    void clearIssueList();

    void setPendingSelection(String issueId, String publicationId);

    void markRefreshNeeded();

    void clearRefreshNeeded();

    void showLoader();

    void hideLoader();

    void showLoadingError(String error);

    void showRetryDialog();
}
