/*
 * Makes a RecyclerView snap to one item per gesture by attaching a PagerSnapHelper to itself.
 */
package com.ralsavia.paperlitsp.presentation.view.component.recyclerviewpager;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that settles on one full item after each fling or drag, like a pager.
 */
public class RecyclerViewPager extends RecyclerView {

    public RecyclerViewPager(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        // Attached in the two-argument constructor, the one that layout inflation uses, so pagers
        // declared in XML snap too.
        new PagerSnapHelper().attachToRecyclerView(this);
    }
}
