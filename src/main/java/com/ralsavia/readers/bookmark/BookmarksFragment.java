/*
 * Slide-in panel that lists the reader's bookmarks and offers an add button for the page on
 * screen. onCreateView builds the list with a BookmarkAdapter and wires the button; later calls
 * assume that has run. findBookmark builds a fresh Bookmark from the host's current content for a
 * page, and updateAddButton shows the button only when that bookmark is not already listed. The
 * host activity is cast both to ReaderHost and to ReaderActivity, so it must be both. show and
 * hide slide the root layout in from and out to the right.
 */
package com.ralsavia.readers.bookmark;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralsavia.reader.content.ReaderContent;
import com.ralsavia.reader.util.TextStyler;
import com.ralsavia.reader.util.debug.ReaderChecks;
import com.ralsavia.reader.model.bookmark.Bookmark;
import com.ralsavia.readers.EventBus;
import com.ralsavia.reader.ReaderActivity;
import com.ralsavia.readers.R;
import com.ralsavia.readers.ui.ReaderHost;

public class BookmarksFragment extends Fragment {

    private LinearLayout rootLayout;
    private final TextStyler styler = new TextStyler();
    private BookmarkAdapter bookmarkAdapter;
    private LinearLayout addButtonLayout;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootLayout = (LinearLayout) inflater.inflate(R.layout.reader_bookmarks_list, container, false);
        // Consuming every touch keeps taps on the panel from reaching the reader underneath.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        styler.applyBackgroundColor(getResources(), "ui-panels-darkening-layer", R.color.panels_darkening_layer, rootLayout);

        EventBus.register(this);

        setupList(rootLayout);
        setupAddButton();

        return rootLayout;
    }

    private void setupList(ViewGroup view) {
        final ListView list = rootLayout.findViewById(R.id.reader_bookmarks);
        bookmarkAdapter = new BookmarkAdapter(this);
        list.setAdapter(bookmarkAdapter);
        // The empty view is shown automatically while the adapter has no rows.
        list.setEmptyView(view.findViewById(R.id.reader_bookmarks_empty));
    }

    private void setupAddButton() {
        addButtonLayout = rootLayout.findViewById(R.id.add_to_bookmarks_button_layout);
        ImageView addButton = rootLayout.findViewById(R.id.add_to_bookmarks_button_image);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int page = ((ReaderHost) getActivity()).getCurrentPage();
                Bookmark bookmark = BookmarksFragment.this.findBookmark(page);
                bookmarkAdapter.add(bookmark);
                bookmarkAdapter.notifyDataSetChanged();
                // The current page is now bookmarked, so the button is hidden without calling
                // updateAddButton.
                addButtonLayout.setVisibility(View.GONE);
            }
        });
    }

    public void updateAddButton() {
        // Both layouts exist only after onCreateView, so this must not be called earlier.
        ReaderChecks.checkNotNull(rootLayout);
        ReaderChecks.checkNotNull(addButtonLayout);

        boolean enable;

        ReaderHost host = (ReaderHost) getActivity();

        int page = host.getCurrentPage();
        final Bookmark bookmark = findBookmark(page);
        enable = !bookmarkAdapter.isBookmarked(bookmark);

        addButtonLayout.setVisibility((enable)? View.VISIBLE : View.GONE);
    }

    private Bookmark findBookmark(int page) {
        ReaderActivity host = ((ReaderActivity) getActivity());
        ReaderContent content = host.getContent();

        // Stays empty when the page has no image, so the bookmark then has no thumbnail.
        String iconURI = "";
        Uri uri = content.getPageImageUri(page);
        if (uri != null) {
            iconURI = uri.getSchemeSpecificPart();
        } else {
            Log.i("Ralsavia", "PPFolioreaderActivity.updateSearchButton - image for bookmark button not found");
        }

        String folio = content.getFolio();
        String issue = content.getIssue();
        String title = content.getPageTitle(page);
        String sectionId = content.getSectionId(page);
        String sectionTitle = content.getSectionTitle(page);
        String kicker = content.getKicker();
        boolean free = host.isFree();

        return new Bookmark(folio, issue, page, title, sectionId, iconURI,
                sectionTitle, kicker, free);
    }

    public void show() {
        ReaderChecks.checkNotNull(rootLayout);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right);
        // Overrides the duration from the animation resource so both slides take 250 ms.
        animation.setDuration(250);
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.startAnimation(animation);
    }

    public void hide() {
        // Falls back to the root when the layout has no inner bookmarks layout.
        View layoutView = rootLayout.findViewById(R.id.reader_bookmarks_layout);
        if (layoutView == null) {
            layoutView = rootLayout;
        }

        // Skips the animation when either view is already gone; an INVISIBLE view still animates
        // out.
        if (layoutView.getVisibility() != View.GONE && rootLayout.getVisibility() != View.GONE) {
            final View layout = rootLayout;
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_right);
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hiding waits for the end of the animation so the slide-out stays visible
                    // while it plays.
                    layout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            rootLayout.startAnimation(animation);
        }
    }

    public boolean isShown() {
        View layoutView = rootLayout.findViewById(R.id.reader_bookmarks_layout);
        if (layoutView == null) {
            layoutView = rootLayout;
        }
        return layoutView.getVisibility() == View.VISIBLE && rootLayout.getVisibility() == View.VISIBLE;
    }

}
