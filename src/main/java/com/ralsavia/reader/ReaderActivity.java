/*
 * Declares what reader components need from their hosting screen: content loading and management,
 * the open issue and its PdfViewController, session, assets, resources and system services, plus
 * messaging, menu invalidation, closing and handling an integer reason code.
 */
package com.ralsavia.reader;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.ralsavia.common.Session;
import com.ralsavia.reader.model.ContentLoader;
import com.ralsavia.reader.content.ContentManager;
import com.ralsavia.reader.content.ReaderContent;
import com.ralsavia.reader.model.issue.PPIssue;

public interface ReaderActivity {

   ContentLoader getContentLoader();

   void refreshContent();

   Session getSession();

   void showMessage(String sText);

   AssetManager getAssets();

   public Resources getResources();

   Object getSystemService(String sName);

   void invalidateOptionsMenu();

   PdfViewController getPdfViewController();

   PPIssue getIssue();

   ContentManager getContentManager();

   ReaderContent getContent();

   boolean isFree();

   void closeReader();

   void handleReason(int reason);

}
