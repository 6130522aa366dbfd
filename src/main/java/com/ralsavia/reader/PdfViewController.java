/*
 * Declares what callers can ask of a paged document view. It maps screen points to page indexes,
 * spread indexes, page-relative points, IssuePage objects and PageViews. It reports zoom, offset,
 * size, page number and scrolling state. It moves by page or by spread index. setIssue loads an
 * issue at a starting spread, beside pause, resume, reset and refresh.
 */
package com.ralsavia.reader;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.ralsavia.reader.model.issue.IssuePage;
import com.ralsavia.reader.model.issue.PPIssue;

/**
 * The contract of zoomable and scrollable ViewGroup layouts.
 */
public interface PdfViewController {

   float getScrollPosition(float scrollX, boolean p2, int pageSpreadIndex);

   float getZoomToFit(RectF rectF, boolean p2, boolean p3);

   int getPageAt(float x, float y);

   PointF toPagePoint(PointF point, boolean p2, boolean p3, int spread);

   RectF getPageRect(int pageIndex);

   PageView findPageView(ViewGroup viewGroup, PointF point);

   IssuePage getIssuePageAt(PointF absolutePoint);

   void reset();

   void scrollToPage(int pageSpreadIndex, boolean horizontal);

   void setIssue(PPIssue issue, int pageSpreadIndex);

   int getPageSpreadIndex(PointF absolutePoint);

   void refresh();

   boolean isZoomed();

   boolean isScrolling();

   void nextPage();

   void previousPage();

   void pause();

   int getHeight();

   PointF getOffset();

   int getPageNumber();

   int getWidth();

   float getZoom();

   void resume();

   void requestLayout();

   void setBottomBannerHeight(int heightDp);

   void setSnapToPageOnLayoutChanged(int pageSpreadIndex);
}
