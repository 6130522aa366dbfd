/*
 * Shows an issue as a pager of page images, one page per spread, fetched in order through the
 * content loader with one request in flight at a time. Each loaded image is saved to the cache,
 * appended on the UI thread and followed by a request for the next page. The first failure ends
 * the issue. A generation counter drops callbacks that belong to an earlier setIssue. Two deferred
 * positions, pendingSpread and snapSpread, move the pager once their page exists or after a size
 * change. The geometry methods of PdfViewController map between view coordinates and the drawn
 * image through each PageImageView's image matrix.
 */
package com.ralsavia.reader.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralsavia.reader.PageView;
import com.ralsavia.reader.PdfViewController;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.ContentLoader;
import com.ralsavia.reader.model.issue.IssuePage;
import com.ralsavia.reader.model.issue.PPIssue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's page area: one page per spread, so a spread index is a page index. Each page is
 * its image, fetched through the content loader page after page (1, 2, ...) until the loader has
 * no more; a page appears as soon as its image is there. Pages are not zoomable. A tap on a page
 * is reported as a click on this view.
 */
public class PPReaderView extends ViewPager implements PdfViewController {

    /** Filled by PdfReaderDelegate. */
    ContentLoader contentLoader;

    /**
     * Holds one bitmap per loaded page, so the list index is the page index; the adapter's count
     * and items read it directly.
     */
    private final List<Bitmap> pageImages = new ArrayList<Bitmap>();
    private final PageAdapter adapter = new PageAdapter();
    private PPIssue issue;
    /**
     * The spread to show once its page has loaded, or -1 for none; setIssue and scrollToPage set
     * it and addPage applies it.
     */
    private int pendingSpread = -1;
    /**
     * The spread to return to on the next size change, or -1 for none; set through
     * setSnapToPageOnLayoutChanged.
     */
    private int snapSpread = -1;
    private int scrollState = SCROLL_STATE_IDLE;
    private boolean paused;
    private boolean allLoaded;
    /**
     * The 1-based number of the next page to request from the content loader.
     */
    private int nextPageToLoad;
    // Page images arriving for an earlier issue are dropped.
    private int loadGeneration;

    public PPReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        });
    }

    @Override
    public void setIssue(PPIssue issue, int pageSpreadIndex) {
        this.issue = issue;
        // Bumping the generation first makes any callback still pending for the previous issue
        // fail its generation check.
        loadGeneration++;
        pageImages.clear();
        // After the clear, getItemPosition reports every existing page as POSITION_NONE, so the
        // pager drops the old issue's views.
        adapter.notifyDataSetChanged();
        allLoaded = false;
        nextPageToLoad = 1;
        pendingSpread = pageSpreadIndex;
        if (!paused) {
            // While paused no request starts; resume begins the chain instead.
            loadNextPage();
        }
    }

    private void loadNextPage() {
        if (issue == null || allLoaded || contentLoader == null) {
            return;
        }
        // These captures keep the callbacks tied to the request they came from even after setIssue
        // has replaced the fields.
        final int generation = loadGeneration;
        final int pageNumber = nextPageToLoad;
        final PPIssue loadingIssue = issue;
        contentLoader.loadPageImage(issue.getIssueId(), issue.getPublicationId(), pageNumber,
                new ContentLoader.PageImageCallback() {
                    @Override
                    public void onImageLoaded(final Bitmap bitmap) {
                        // The image is saved on the callback's thread under the issue it was
                        // requested for, even when its generation has since changed; the page
                        // number is turned into a 0-based index for the file name.
                        savePageImage(loadingIssue, pageNumber - 1, bitmap);
                        // pageImages and the adapter are only touched in posted runnables, on the
                        // UI thread.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (generation == loadGeneration) {
                                    addPage(bitmap);
                                }
                            }
                        });
                    }

                    @Override
                    public void onImageError() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (generation == loadGeneration) {
                                    Log.i("Ralsavia", "PPReaderView - " + pageImages.size() + " pages loaded");
                                    // Any failure is taken as the end of the issue; no retry
                                    // happens, and the log shows how many pages were loaded.
                                    allLoaded = true;
                                }
                            }
                        });
                    }
                });
    }

    private void addPage(Bitmap bitmap) {
        pageImages.add(bitmap);
        // The next number follows from the count, so three loaded pages mean page 4 is requested
        // next.
        nextPageToLoad = pageImages.size() + 1;
        adapter.notifyDataSetChanged();
        // For example, a pending spread of 5 is applied when the sixth image arrives, then cleared
        // so later pages do not move the pager.
        if (pendingSpread >= 0 && pendingSpread < pageImages.size()) {
            setCurrentItem(pendingSpread, false);
            pendingSpread = -1;
        }
        // Each added page triggers exactly one new request, which keeps a single request in
        // flight; a pause stops the chain here until resume.
        if (!paused) {
            loadNextPage();
        }
    }

    /**
     * The file a page image is kept in once loaded (bookmarks use it as thumbnail).
     */
    File getPageImageFile(PPIssue issue, int pageIndex) {
        File dir = new File(getContext().getCacheDir(), "reader-pages");
        // For example, publication "news", issue id "12" and index 0 give "news_12_1.jpg" in the
        // cache's reader-pages folder.
        return new File(dir, issue.getPublicationId() + "_" + issue.getIssueId() + "_" + (pageIndex + 1) + ".jpg");
    }

    private void savePageImage(PPIssue issue, int pageIndex, Bitmap bitmap) {
        File file = getPageImageFile(issue, pageIndex);
        File dir = file.getParentFile();
        // When the folder cannot be created the image is not kept, but the page is still shown
        // from memory.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            Log.w("Ralsavia", "PPReaderView - cannot keep page image " + file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w("Ralsavia", "PPReaderView - cannot close " + file, e);
                }
            }
        }
    }

    /**
     * Number of pages shown so far.
     */
    int getPageCount() {
        return pageImages.size();
    }

    /**
     * How far the spread lies from the given scroll position.
     */
    @Override
    public float getScrollPosition(float scrollX, boolean p2, int pageSpreadIndex) {
        // For example, a 1080-pixel-wide view with no page margin and a scroll position of 2000
        // puts spread 2 at 160 pixels.
        return pageSpreadIndex * (getWidth() + getPageMargin()) - scrollX;
    }

    @Override
    public float getZoomToFit(RectF rectF, boolean p2, boolean p3) {
        if (rectF == null || rectF.width() <= 0 || rectF.height() <= 0) {
            return 1f;
        }
        // The smaller ratio makes the whole rectangle fit. For example, a 540 by 1200 rectangle in
        // a 1080 by 1920 view gives min(2, 1.6) = 1.6; an empty or null rectangle gives 1.
        return Math.min(getWidth() / rectF.width(), getHeight() / rectF.height());
    }

    @Override
    public int getPageAt(float x, float y) {
        RectF rect = getPageRect(getCurrentItem());
        // Only the current page is checked, and a point in the letterbox margins around the fitted
        // image gives -1.
        return rect != null && rect.contains(x, y) ? getCurrentItem() : -1;
    }

    /**
     * A point of this view in the pixels of the spread's page image.
     */
    @Override
    public PointF toPagePoint(PointF point, boolean p2, boolean p3, int spread) {
        PageImageView view = findPage(spread);
        if (view == null || view.getDrawable() == null) {
            // An unlaid-out or empty page returns a copy of the point unchanged.
            return new PointF(point.x, point.y);
        }
        Matrix inverse = new Matrix();
        view.getImageMatrix().invert(inverse);
        // The point is first shifted into the page view's content area, using its position against
        // the pager's scroll and its padding; then the inverted image matrix maps it into bitmap
        // pixels.
        float[] xy = {point.x - (view.getLeft() - getScrollX()) - view.getPaddingLeft(),
                point.y - (view.getTop() - getScrollY()) - view.getPaddingTop()};
        inverse.mapPoints(xy);
        return new PointF(xy[0], xy[1]);
    }

    /**
     * Where the page is drawn in this view's visible area, or null when it is not laid out.
     */
    @Override
    public RectF getPageRect(int pageIndex) {
        PageImageView view = findPage(pageIndex);
        Rect rect = view != null ? view.getPageRect(null) : null;
        if (rect == null) {
            return null;
        }
        RectF pageRect = new RectF(rect);
        // The child's position in the pager's content minus the scroll gives its place in the
        // visible area.
        pageRect.offset(view.getLeft() - getScrollX(), view.getTop() - getScrollY());
        return pageRect;
    }

    @Override
    public PageView findPageView(ViewGroup viewGroup, PointF point) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            // The bounds are half-open and the first matching child wins, even when pages overlap
            // during a scroll.
            if (child instanceof PageView && child.getVisibility() == VISIBLE
                    && point.x >= child.getLeft() - viewGroup.getScrollX()
                    && point.x < child.getRight() - viewGroup.getScrollX()
                    && point.y >= child.getTop() - viewGroup.getScrollY()
                    && point.y < child.getBottom() - viewGroup.getScrollY()) {
                return (PageView) child;
            }
        }
        return null;
    }

    @Override
    public IssuePage getIssuePageAt(PointF absolutePoint) {
        int pageIndex = getPageSpreadIndex(absolutePoint);
        if (pageIndex < 0) {
            return null;
        }
        // A new issue page is built from the index alone on each call.
        return new IssuePage(null, pageIndex, null, 1);
    }

    @Override
    public void reset() {
        setCurrentItem(getCurrentItem(), false);
    }

    @Override
    public void scrollToPage(int pageSpreadIndex, boolean horizontal) {
        // The horizontal flag has no effect here; a page that has not loaded yet becomes the
        // pending spread and is shown by addPage later.
        if (pageSpreadIndex < pageImages.size()) {
            setCurrentItem(pageSpreadIndex);
        } else {
            pendingSpread = pageSpreadIndex;
        }
    }

    @Override
    public int getPageSpreadIndex(PointF absolutePoint) {
        // The absolute point is handled in this view's coordinates, exactly as getPageAt takes
        // them.
        return getPageAt(absolutePoint.x, absolutePoint.y);
    }

    @Override
    public void refresh() {
        // getItemPosition keeps every page whose index is still valid, so the adapter change alone
        // recreates nothing; each page view is redrawn explicitly.
        adapter.notifyDataSetChanged();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PageView) {
                ((PageView) child).refresh();
            }
        }
    }

    @Override
    public boolean isZoomed() {
        return false;
    }

    @Override
    public boolean isScrolling() {
        return scrollState != SCROLL_STATE_IDLE;
    }

    @Override
    public void nextPage() {
        // Moves are bounded by the pages loaded so far, not by the issue's full length.
        if (getCurrentItem() + 1 < pageImages.size()) {
            setCurrentItem(getCurrentItem() + 1, true);
        }
    }

    @Override
    public void previousPage() {
        if (getCurrentItem() > 0) {
            setCurrentItem(getCurrentItem() - 1, true);
        }
    }

    /**
     * Stops fetching further pages until resume.
     */
    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        // A resume without a preceding pause starts no request.
        if (paused) {
            paused = false;
            loadNextPage();
        }
    }

    @Override
    public PointF getOffset() {
        return new PointF(getScrollX(), getScrollY());
    }

    /**
     * The 1-based number of the page shown.
     */
    @Override
    public int getPageNumber() {
        return getCurrentItem() + 1;
    }

    @Override
    public float getZoom() {
        return 1f;
    }

    @Override
    public void setBottomBannerHeight(int heightDp) {
        // The banner height is converted from dp to pixel padding, which keeps the fitted pages
        // above the banner.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), ReaderApp.toPixels(heightDp));
    }

    @Override
    public void setSnapToPageOnLayoutChanged(int pageSpreadIndex) {
        snapSpread = pageSpreadIndex;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a target that has already loaded is used. It is cleared so it applies once, and it
        // is posted so it runs after the layout at the new size.
        if (snapSpread >= 0 && snapSpread < pageImages.size()) {
            final int spread = snapSpread;
            snapSpread = -1;
            post(new Runnable() {
                @Override
                public void run() {
                    setCurrentItem(spread, false);
                }
            });
        }
    }

    private PageImageView findPage(int pageIndex) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Pager children are not kept in page order, so the page is found by its stored index.
            if (child instanceof PageImageView && ((PageImageView) child).pageIndex == pageIndex) {
                return (PageImageView) child;
            }
        }
        return null;
    }

    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageImages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Clicks go to the pager itself, which is where the activity's listener toggles the
            // controls.
            PageImageView page = new PageImageView(getContext(), position);
            page.setImageBitmap(pageImages.get(position));
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PPReaderView.this.performClick();
                }
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            PageImageView page = (PageImageView) object;
            // A page keeps its position while its index exists; after setIssue empties the list,
            // every page reports POSITION_NONE and is removed.
            return page.pageIndex < pageImages.size() ? page.pageIndex : POSITION_NONE;
        }
    }

    /**
     * A page: its image, fitted into the page area.
     */
    static class PageImageView extends ImageView implements PageView {

        final int pageIndex;

        PageImageView(Context context, int pageIndex) {
            super(context);
            this.pageIndex = pageIndex;
            // FIT_CENTER keeps the image's aspect ratio and can leave margins, which getPageRect
            // leaves out.
            setScaleType(ScaleType.FIT_CENTER);
        }

        @Override
        public void refresh() {
            invalidate();
        }

        /**
         * Where the page image is drawn, in this view's coordinates. A page shows one image, so
         * the issue page does not change the answer.
         */
        @Override
        public Rect getPageRect(IssuePage issuePage) {
            Drawable drawable = getDrawable();
            if (drawable == null) {
                return null;
            }
            // Mapping the image's intrinsic size through the image matrix gives the drawn bounds;
            // the padding is added because that matrix works inside the padded area.
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            getImageMatrix().mapRect(bounds);
            bounds.offset(getPaddingLeft(), getPaddingTop());
            Rect rect = new Rect();
            bounds.round(rect);
            return rect;
        }
    }
}
