/*
 * Shows issues as themed grid cells: every inflated cell gets the theme's primary background and
 * is remembered. release() unregisters each remembered cell from the ThemeManager after the base
 * class has dropped its covers and callbacks.
 */
package com.ralsavia.paperlitsp.presentation.view.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralsavia.android.otdergi.R;
import com.ralsavia.billing.services.BillingService;
import com.ralsavia.paperlitcore.configuration.AppConfiguration;
import com.ralsavia.paperlitcore.configuration.ThemeManager;
import com.ralsavia.paperlitsp.presentation.presenter.IssueListPresenter;
import com.ralsavia.paperlitsp.presentation.view.ViewOptions;
import com.ralsavia.reader.tracking.ReaderTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Cover cells of a grid or list RecyclerView. The cells take the theme's primary background,
 * and release() takes them off the theme manager again.
 */
public class TabletIssueAdapter extends BaseIssueAdapter {

    private final ThemeManager themeManager;
    /**
     * Grows by one view per inflated row and is emptied only by release().
     */
    private final List<View> themedRows = new ArrayList<>();

    public TabletIssueAdapter(final Activity activity, final boolean monoPublication,
                              final AppConfiguration configuration, final IssueListPresenter presenter,
                              final RecyclerView listView, final ThemeManager themeManager,
                              final int templateId, final ViewOptions viewOptions,
                              final ReaderTracker readerTracker, final BillingService billingService) {
        super(activity, readerTracker, presenter, R.layout.issue_list_item_grid);
        this.themeManager = themeManager;
    }

    @Override
    protected void onRowCreated(final View row) {
        // onRowCreated runs once per inflated row, not per bind, so each view is themed and listed
        // once even when it is recycled.
        themeManager.applyBackgroundColor(R.string.key_primary_background_color_1, row);
        themedRows.add(row);
    }

    @Override
    public void release() {
        // The base release runs first, then the theme links are removed.
        super.release();
        for (View row : themedRows) {
            themeManager.unregisterView(row);
        }
        themedRows.clear();
    }
}
