/*
 * Lists the operations the issue list fragment uses on either adapter: filling and trimming the
 * list, marking downloads and the selection, and the clear, refresh and release lifecycle.
 */
package com.ralsavia.paperlitsp.presentation.view.adapter;

import com.ralsavia.paperlitsp.model.IssueModel;

import java.util.List;

/**
 * What the issue list fragment asks of its phone and tablet adapters.
 */
public interface IssueAdapter {

    void setIssues(List<IssueModel> issues);

    void updateIssues(List<IssueModel> issues);

    void removeArchivedIssues(List<IssueModel> issues);

    void markIssueDownloaded(String issueId, String publicationId);

    void setPendingSelection(String issueId, String publicationId);

    void setDetachListener(AdapterDetachListener listener);

    void clear();

    void refresh();

    void release();
}
