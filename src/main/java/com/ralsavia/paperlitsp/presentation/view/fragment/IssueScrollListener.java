/*
 * Ties the issue list's scrolling to the fragment: any state other than idle locks selection, and
 * idle unlocks it and, for auto-select templates, calls selectCurrentIssue. Every scroll delta is
 * also forwarded to the fragment.
 */
package com.ralsavia.paperlitsp.presentation.view.fragment;

import android.support.v7.widget.RecyclerView;

import com.ralsavia.paperlitsp.presentation.view.ViewOptions;

/**
 * Locks the fragment's selection while the list moves. When the list comes to rest, templates
 * with auto-select select the current issue again.
 */
public class IssueScrollListener extends RecyclerView.OnScrollListener {

    private final MainPublicationIssueSelectionFragment fragment;
    private final ViewOptions viewOptions;
    private final int templateId;

    public IssueScrollListener(final MainPublicationIssueSelectionFragment fragment,
                               final ViewOptions viewOptions, final int templateId) {
        this.fragment = fragment;
        this.viewOptions = viewOptions;
        this.templateId = templateId;
    }

    @Override
    public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
        // Idle means neither dragging nor settling, so selection unlocks only once motion has
        // fully stopped.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            fragment.setSelectionLocked(false);
            // In ViewOptions only TEMPLATE_GRID enables auto-select.
            if (viewOptions.isAutoSelectEnabled(templateId)) {
                fragment.selectCurrentIssue();
            }
        } else {
            fragment.setSelectionLocked(true);
        }
    }

    @Override
    public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        // Forwarded on every scroll frame, including frames while the list settles.
        fragment.onScrollChanged(dx, dy);
    }
}
