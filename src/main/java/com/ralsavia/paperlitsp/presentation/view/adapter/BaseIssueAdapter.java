/*
 * Binds issue models to rows of a RecyclerView: each row shows a cover, a title, a downloaded
 * label and a selection marker, and a tap selects the issue in the presenter and opens it through
 * ReaderTracker. Covers are fetched on the app's background executor and cached by byte size, with
 * results posted back through a main-looper Handler. Downloaded and selected state live in the
 * adapter and redraw all rows when they change. clear() defers its detach callback to a later
 * main-thread pass, and release() cancels that callback, drops cached covers and ignores covers
 * that arrive afterwards.
 */
package com.ralsavia.paperlitsp.presentation.view.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavia.android.otdergi.R;
import com.ralsavia.paperlitsp.model.IssueModel;
import com.ralsavia.paperlitsp.presentation.presenter.IssueListPresenter;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.issue.IssueStatus;
import com.ralsavia.reader.tracking.ReaderTracker;
import com.ralsavia.reader.util.loader.ImageLoader;
import com.ralsavia.reader.util.logging.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of the issue list: cover, title, a downloaded label and a marker on the selected issue.
 * Tapping a row selects the issue and opens it in the reader. Covers load off the main thread.
 */
abstract class BaseIssueAdapter extends RecyclerView.Adapter<BaseIssueAdapter.IssueViewHolder>
        implements IssueAdapter {

    /**
     * Allows 8 MiB of decoded pixels: one 1000 x 1500 ARGB_8888 cover takes 6,000,000 bytes, so
     * only one such cover fits at a time.
     */
    private static final int COVER_CACHE_BYTES = 8 * 1024 * 1024;

    private final Activity activity;
    private final ReaderTracker readerTracker;
    private final IssueListPresenter presenter;
    private final int itemLayout;
    private final List<IssueModel> issues = new ArrayList<>();
    /**
     * Holds keys built by key(), such as p1/42 for issue 42 of publication p1.
     */
    private final Set<String> downloadedIssues = new HashSet<>();
    /**
     * Holds cover addresses with a fetch in flight, so rows sharing an address start only one
     * fetch.
     */
    private final Set<String> loadingCovers = new HashSet<>();
    /**
     * Posts to the main thread, where all adapter state is changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> covers = new LruCache<String, Bitmap>(COVER_CACHE_BYTES) {
        @Override
        protected int sizeOf(final String url, final Bitmap bitmap) {
            // Measures entries in bytes to match the byte budget; LruCache's default size of one
            // per entry would turn the limit into a count.
            return bitmap.getByteCount();
        }
    };
    private AdapterDetachListener detachListener;
    /**
     * Set by clear() and reset by the posted callback or by release(), so the listener fires at
     * most once per pending clear.
     */
    private boolean detachPending;
    /**
     * Once true, covers that arrive later are not cached.
     */
    private boolean released;
    private String selectedIssueId;
    private String selectedPublicationId;

    BaseIssueAdapter(final Activity activity, final ReaderTracker readerTracker,
                     final IssueListPresenter presenter, final int itemLayout) {
        this.activity = activity;
        this.readerTracker = readerTracker;
        this.presenter = presenter;
        this.itemLayout = itemLayout;
    }

    static final class IssueViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final View status;
        final View marker;

        IssueViewHolder(final View view) {
            super(view);
            cover = view.findViewById(R.id.issue_list_item_cover);
            title = view.findViewById(R.id.issue_list_item_title);
            status = view.findViewById(R.id.issue_list_item_status);
            marker = view.findViewById(R.id.issue_list_item_marker);
        }
    }

    /**
     * Called once for each new row view.
     */
    protected void onRowCreated(final View row) {
    }

    @Override
    public IssueViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        final IssueViewHolder holder = new IssueViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                int position = holder.getAdapterPosition();
                // Guards against a row that is no longer bound or a list that has shrunk since the
                // row was laid out.
                if (position != RecyclerView.NO_POSITION && position < issues.size()) {
                    openIssue(issues.get(position));
                }
            }
        });
        onRowCreated(row);
        return holder;
    }

    @Override
    public void onBindViewHolder(final IssueViewHolder holder, final int position) {
        IssueModel issue = issues.get(position);
        holder.title.setText(issue.getTitle());
        holder.status.setVisibility(isDownloaded(issue) ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the marker's space, so selected and unselected rows
        // share one layout.
        holder.marker.setVisibility(isSelected(issue) ? View.VISIBLE : View.INVISIBLE);
        bindCover(holder.cover, issue.getCoverUrl());
    }

    @Override
    public int getItemCount() {
        return issues.size();
    }

    @Override
    public void setIssues(final List<IssueModel> newIssues) {
        issues.clear();
        if (newIssues != null) {
            issues.addAll(newIssues);
        }
        // Replaces the whole list; null gives an empty list.
        notifyDataSetChanged();
    }

    @Override
    public void updateIssues(final List<IssueModel> newIssues) {
        setIssues(newIssues);
    }

    @Override
    public void removeArchivedIssues(final List<IssueModel> archivedIssues) {
        // removeAll matches by IssueModel.equals, that is by issue and publication id, so a copy
        // with another status still removes the row; rows redraw only if something was removed.
        if (issues.removeAll(archivedIssues)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void markIssueDownloaded(final String issueId, final String publicationId) {
        // The label shows on every row with these ids for the adapter's lifetime; this set only
        // ever grows.
        downloadedIssues.add(key(issueId, publicationId));
        notifyDataSetChanged();
    }

    @Override
    public void setPendingSelection(final String issueId, final String publicationId) {
        selectedIssueId = issueId;
        selectedPublicationId = publicationId;
        notifyDataSetChanged();
    }

    @Override
    public void setDetachListener(final AdapterDetachListener listener) {
        detachListener = listener;
    }

    /**
     * Empties the list. The detach listener set by then fires once, after the main thread has
     * finished the current work (so after the caller has also set the new issues).
     */
    @Override
    public void clear() {
        issues.clear();
        notifyDataSetChanged();
        // Two clear() calls in one pass post two runnables, but the first resets this flag, so the
        // listener runs once; release() resets it to cancel.
        detachPending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (detachPending) {
                    detachPending = false;
                    // Read at run time, so a listener set after clear() but before this pass is
                    // the one called.
                    AdapterDetachListener listener = detachListener;
                    if (listener != null) {
                        listener.onDetach();
                    }
                }
            }
        });
    }

    @Override
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Drops the covers and pending callbacks. Covers that finish loading later are not kept.
     */
    @Override
    public void release() {
        released = true;
        detachPending = false;
        detachListener = null;
        // Removes every pending detach runnable and cover delivery already posted.
        mainHandler.removeCallbacksAndMessages(null);
        covers.evictAll();
        loadingCovers.clear();
    }

    private void openIssue(final IssueModel issue) {
        presenter.selectIssue(issue);
        // Opens on the first page; the reader applies the purchase check itself.
        readerTracker.openIssue(activity, issue.getPublicationId(), issue.getId(),
                issue.getPublicationId(), "", "none", "", "", 1, false);
    }

    private boolean isDownloaded(final IssueModel issue) {
        // ARCHIVED status shows the label even without markIssueDownloaded.
        return downloadedIssues.contains(key(issue.getId(), issue.getPublicationId()))
                || IssueStatus.ARCHIVED.equals(issue.getStatus());
    }

    private boolean isSelected(final IssueModel issue) {
        // A null stored publication id matches the issue id in any publication; a null stored
        // issue id matches nothing.
        return selectedIssueId != null && selectedIssueId.equals(issue.getId())
                && (selectedPublicationId == null
                || selectedPublicationId.equals(issue.getPublicationId()));
    }

    private void bindCover(final ImageView cover, final String url) {
        Bitmap bitmap = TextUtils.isEmpty(url) ? null : covers.get(url);
        // Setting null first clears a recycled row's old cover while the new one loads.
        cover.setImageBitmap(bitmap);
        // add returns false when the address is already loading, which stops duplicate fetches.
        if (bitmap == null && !TextUtils.isEmpty(url) && loadingCovers.add(url)) {
            loadCover(url);
        }
    }

    /**
     * Loads in the background, then rebinds every row showing that cover.
     */
    private void loadCover(final String url) {
        ReaderApp.getInstance().getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = null;
                try {
                    loaded = ImageLoader.getInstance().loadBitmap(url, true, true);
                } catch (IOException e) {
                    AppLogger.error("Cover not loaded: " + url + " " + e.getMessage());
                }
                final Bitmap bitmap = loaded;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removed even on failure, so the next bind of that row retries the fetch.
                        loadingCovers.remove(url);
                        if (bitmap != null && !released) {
                            covers.put(url, bitmap);
                            notifyCoverLoaded(url);
                        }
                    }
                });
            }
        });
    }

    private void notifyCoverLoaded(final String url) {
        // Redraws every row with this address, since several issues may share one cover.
        for (int i = 0; i < issues.size(); i++) {
            if (url.equals(issues.get(i).getCoverUrl())) {
                notifyItemChanged(i);
            }
        }
    }

    private static String key(final String issueId, final String publicationId) {
        return publicationId + "/" + issueId;
    }
}
