/*
 * Shows issues as one full cover per page, with all row behaviour inherited from BaseIssueAdapter.
 */
package com.ralsavia.paperlitsp.presentation.view.adapter;

import android.app.Activity;

import com.ralsavia.android.otdergi.R;
import com.ralsavia.paperlitcore.configuration.AppConfiguration;
import com.ralsavia.paperlitsp.presentation.presenter.IssueListPresenter;
import com.ralsavia.paperlitsp.presentation.view.ViewOptions;
import com.ralsavia.paperlitsp.presentation.view.component.recyclerviewpager.RecyclerViewPager;
import com.ralsavia.reader.tracking.ReaderTracker;

/**
 * One full-size cover per page of a RecyclerViewPager.
 */
public class PhoneIssueAdapter extends BaseIssueAdapter {

    public PhoneIssueAdapter(final Activity activity, final ReaderTracker readerTracker,
                             final boolean monoPublication, final AppConfiguration configuration,
                             final int templateId, final RecyclerViewPager pager,
                             final ViewOptions viewOptions, final IssueListPresenter presenter) {
        // Inflates issue_list_item_page for each row; the activity, tracker and presenter go to
        // the base class, which handles taps, covers and the selection marker.
        super(activity, readerTracker, presenter, R.layout.issue_list_item_page);
    }
}
