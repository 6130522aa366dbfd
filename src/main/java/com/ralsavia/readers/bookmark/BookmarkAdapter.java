/*
 * Binds the app-wide bookmark list to list rows, each showing a thumbnail, title, optional kicker
 * and remove button. getView first points the shared holder field at the current row, then each
 * bind method reads that field, so the bind methods are valid only after ensureHolder. Removing a
 * row mutates the shared list through BookmarkManager, refreshes the list and asks the owning
 * fragment to re-check its add button. Tapping a row shows a loading dialog and hands the
 * bookmark's folio, issue, section and page to the tracker to open the issue.
 */
package com.ralsavia.readers.bookmark;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.firebase.client.annotations.NotNull;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.fragment.dialog.LoadingFragment;
import com.ralsavia.reader.tracking.ReaderTracker;
import com.ralsavia.reader.util.TextStyler;
import com.ralsavia.reader.model.bookmark.Bookmark;
import com.ralsavia.reader.model.bookmark.BookmarkList;
import com.ralsavia.reader.model.bookmark.manager.BookmarkManager;
import com.ralsavia.reader.view.PPTextView;
import com.ralsavia.readers.EventBus;
import com.ralsavia.readers.R;

import java.util.List;

public class BookmarkAdapter extends BaseAdapter {

    /**
     * The same list instance is read for display and mutated by add and remove, so changes show
     * after notifyDataSetChanged.
     */
    private final BookmarkList bookmarks = ReaderApp.getInstance().getBookmarks();
    private final BookmarkManager manager = new BookmarkManager();
    private final TextStyler styler = new TextStyler();
    private final BookmarksFragment bookmarksFragment;
    private final FragmentActivity activity;
    ReaderTracker tracker = ReaderApp.getInstance().getReaderTracker();
    /**
     * Points at the row currently being bound; each getView call overwrites it.
     */
    private ViewHolder holder;

    /**
     * The activity is read once here, so the fragment must already be attached; BookmarksFragment
     * creates this adapter inside onCreateView.
     */
    public BookmarkAdapter(@NotNull BookmarksFragment bookmarksFragment) {
        EventBus.register(this);
        this.bookmarksFragment = bookmarksFragment;
        activity = this.bookmarksFragment.getActivity();
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Object getItem(int position) {
        return bookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows are identified by the hash of the bookmark URI.
        return bookmarks.get(position).getUri().hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ensureHolder(convertView, parent);
        final Bookmark bookmark = bookmarks.get(position);
        bindThumbnail(bookmark);
        bindTitle(bookmark);
        bindKicker(bookmark);
        bindRemove(bookmark);

        // The listener is reset on each bind so a recycled row opens its current position.
        holder.view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openBookmark(position);
            }

        });

        return holder.view;
    }

    private void bindThumbnail(final Bookmark bookmark) {
        ImageView bookmarkThumbnail = holder.view.findViewById(R.id.toc_image);

        String thumbnailUri = bookmark.getThumbnailUri();
        // A null URI clears the image, so a recycled row never keeps an old thumbnail.
        Uri imageUri = (thumbnailUri != null) ? Uri.parse(thumbnailUri) : null;

        bookmarkThumbnail.setImageURI(imageUri);
    }

    private void openBookmark(int position) {
        LoadingFragment loadingFragment = new LoadingFragment();
        loadingFragment.show(activity.getSupportFragmentManager(), "loading_dialog");
        // The bookmark is looked up by position in the manager's list.
        Bookmark bookmark = manager.getBookmarks().get(position);
        // The first two path segments are taken as folio and issue; a URI with fewer than two
        // segments throws here.
        List<String> segments = Uri.parse(bookmark.getUri()).getPathSegments();
        String folio = segments.get(0);
        String issue = segments.get(1);
        openPage(bookmark, segments, folio, issue);
    }

    private void openPage(Bookmark bookmark, List<String> segments, String folio, String issue) {
        String section;
        int page;
        boolean isFree = false;
        // With exactly three segments the third is the page, for example a path /f/i/4 gives page
        // 4, section "none" and not free. Any other count falls back to the bookmark's own fields.
        if (segments.size() == 3) {
            section = "none";
            page = Integer.parseInt(segments.get(2));
        } else {
            folio = bookmark.getFolio();
            issue = bookmark.getIssue();
            section = bookmark.getSection();
            page = bookmark.getPage();
            isFree = bookmark.isFree();
        }

        // The page is passed one higher, so page 4 reaches the tracker as 5.
        tracker.openIssue(activity, folio, issue, "", "", section, "", "", page + 1, isFree);
    }

    private void bindTitle(final Bookmark bookmark) {
        PPTextView title = holder.view.findViewById(R.id.toc_title_name);
        styler.applyTextColor(activity.getResources(), "ui-panels-text", R.color.panels_text, title);
        title.setText(bookmark.getTitle());
    }

    private void bindKicker(final Bookmark bookmark) {
        PPTextView kicker = holder.view.findViewById(R.id.toc_kicker_name);
        styler.applyTextColor(activity.getResources(), "ui-panels-secondary-text", R.color.panels_secondary_text, kicker);

        String kickerValue = bookmark.getKicker();
        // A null or empty kicker hides the view entirely, so it takes no space in the row.
        if (kickerValue != null && !kickerValue.equals("")) {
            kicker.setVisibility(View.VISIBLE);
            kicker.setText(kickerValue);
        } else {
            kicker.setVisibility(View.GONE);
        }
    }

    private void bindRemove(final Bookmark bookmark) {
        ImageView removeBookmark = holder.view.findViewById(R.id.remove_bookmark);
        removeBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookmarkAdapter.this.remove(bookmark);
                // The list must be refreshed after removal, and the add button rechecked, since
                // the current page may just have lost its bookmark.
                notifyDataSetChanged();

                bookmarksFragment.updateAddButton();
            }

        });
    }

    private void ensureHolder(View convertView, ViewGroup parent) {
        if (convertView == null) {
            this.holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(FragmentActivity.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.reader_bookmark_list_item, parent, false);
            this.holder.view = view;
            view.setTag(holder);
        } else {
            this.holder = (ViewHolder) convertView.getTag();
        }
    }

    public boolean isBookmarked(Bookmark bookmarkParam) {
        // Membership depends on Bookmark's equals, because findBookmark builds fresh instances.
        return (bookmarks.contains(bookmarkParam));
    }

    public void remove(Bookmark bookmark) {
        this.manager.removeBookmark(bookmark, bookmarks);
    }

    public void add(Bookmark bookmark) {
        this.manager.addBookmark(bookmark, bookmarks);
    }

    private static class ViewHolder {
        View view;
    }

}
