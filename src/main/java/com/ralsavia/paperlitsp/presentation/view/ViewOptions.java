/*
 * Maps a template id to the issue list's layout resource, layout manager and scrolling behaviour,
 * and looks up tab titles from resources; only TEMPLATE_GRID gets the grid layout, auto-select and
 * the scroll listener.
 */
package com.ralsavia.paperlitsp.presentation.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ralsavia.android.otdergi.R;

/**
 * Layout choices of the issue list per template. TEMPLATE_PAGED shows one cover at a time in a
 * RecyclerViewPager (phones); TEMPLATE_GRID shows a grid of covers in a RecyclerView (tablets).
 * Unknown template ids are treated as TEMPLATE_PAGED.
 */
public class ViewOptions {

    public static final int TEMPLATE_PAGED = 0;
    public static final int TEMPLATE_GRID = 1;

    private final Context context;

    public ViewOptions(final Context context) {
        // Keeps the application context, so a ViewOptions kept past an activity holds no reference
        // to that activity.
        this.context = context.getApplicationContext();
    }

    public int getLayoutResource(final int templateId) {
        return templateId == TEMPLATE_GRID ? R.layout.issue_list_grid : R.layout.issue_list_paged;
    }

    public RecyclerView.LayoutManager createLayoutManager(final int templateId, final Context context) {
        if (templateId == TEMPLATE_GRID) {
            // The column count comes from resources, so it can differ by screen configuration.
            return new GridLayoutManager(context,
                    context.getResources().getInteger(R.integer.g3_issue_grid_columns));
        }
        // Horizontal and not reversed, so paged covers run left to right.
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    }

    /**
     * Returns an empty title for a tab index without one.
     */
    public String getTabTitle(final int tabIndex) {
        String[] titles = context.getResources().getStringArray(R.array.g3_tab_titles);
        // With three titles, index 2 gives the third title and index 3 or -1 gives an empty
        // string.
        return tabIndex >= 0 && tabIndex < titles.length ? titles[tabIndex] : "";
    }

    public boolean isAutoSelectEnabled(final int templateId) {
        return templateId == TEMPLATE_GRID;
    }

    public boolean isScrollListenerEnabled(final int templateId) {
        return templateId == TEMPLATE_GRID;
    }
}
