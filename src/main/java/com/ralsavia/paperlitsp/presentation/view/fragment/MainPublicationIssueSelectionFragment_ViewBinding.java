/*
 * Fills the fragment's three bound view fields from its inflated layout and nulls them again on
 * unbind.
 */
package com.ralsavia.paperlitsp.presentation.view.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralsavia.android.otdergi.R;
import com.ralsavia.paperlitsp.presentation.view.component.recyclerviewpager.RecyclerViewPager;

public class MainPublicationIssueSelectionFragment_ViewBinding implements Unbinder {
  private MainPublicationIssueSelectionFragment target;

  @UiThread
  public MainPublicationIssueSelectionFragment_ViewBinding(MainPublicationIssueSelectionFragment target,
      View source) {
    this.target = target;

    target.issuesLoader = source.findViewById(R.id.issues_list_view_loading_progress);
    // Optional lookups leave a field null when the layout lacks that view, which is how the
    // fragment picks its adapter.
    target.issueListView = Utils.findOptionalViewAsType(source, R.id.fragment_issue_list_view, "field 'issueListView'", RecyclerView.class);
    target.pagedIssueListView = Utils.findOptionalViewAsType(source, R.id.fragment_issue_list_view_paged, "field 'pagedIssueListView'", RecyclerViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainPublicationIssueSelectionFragment target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.issuesLoader = null;
    target.issueListView = null;
    target.pagedIssueListView = null;
  }
}
