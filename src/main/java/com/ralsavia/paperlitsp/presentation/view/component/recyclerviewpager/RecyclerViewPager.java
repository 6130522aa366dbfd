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

    public RecyclerViewPager(final Context context) {
        this(context, null);
    }

    public RecyclerViewPager(final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewPager(final Context context, @Nullable final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        new PagerSnapHelper().attachToRecyclerView(this);
    }
}
