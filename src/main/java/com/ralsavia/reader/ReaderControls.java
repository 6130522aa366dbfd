/*
 * Declares the controls a reader screen offers: showing or hiding its chrome and full screen,
 * moving between pages by index or step, and opening an IssuePage in a PageView. It also reports
 * page and layout changes.
 */
package com.ralsavia.reader;

import com.ralsavia.reader.model.ReaderState;
import com.ralsavia.reader.model.issue.IssuePage;

/**
 * An abstraction of the different reader functions.
 */
public interface ReaderControls {

   void hideControls();

   void showControls();

   String getIssueId();

   void goToPage(int pageIndex);

   void openPage(IssuePage issuePage, PageView pageView);

   void setControlsVisible(boolean visible);

   void onPageChanged(int pageIndex);

   void setFullScreen(boolean fullScreen);

   void nextPage();

   void previousPage();

   void onLayoutChanged();

   ReaderState getReaderState();

   PdfViewController getPdfViewController();

   CharSequence getTitle();

}
