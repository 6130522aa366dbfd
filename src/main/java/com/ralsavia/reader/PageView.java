/*
 * Declares what a rendered page exposes: refresh, invalidation, its parent, and an issue page's
 * rectangle.
 */
package com.ralsavia.reader;

import android.graphics.Rect;
import android.view.ViewParent;

import com.ralsavia.reader.model.issue.IssuePage;

public interface PageView {

   void refresh();

   ViewParent getParent();

   Rect getPageRect(IssuePage issuePage);

   void invalidate();

}
