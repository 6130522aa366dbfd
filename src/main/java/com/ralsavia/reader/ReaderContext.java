/*
 * Declares the application-wide services reader code reaches through one object. These are fonts,
 * bitmaps and resources, the reader model, data, config and bookmark stores, user, login and
 * subscription state, the current issue, advertising, push and feature management. It also covers
 * analytics tracking and requests, screen metrics, online and offline mode, and listener and
 * observer registration. Activities report their lifecycle through matching onActivity hooks, and
 * start, stop, reset and reload act on the whole context.
 */
package com.ralsavia.reader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.ralsavia.reader.activity.folioreader.FolioReader;
import com.ralsavia.reader.advertising.manager.AdvManager;
import com.ralsavia.reader.advertising.provider.AdProvider;
import com.ralsavia.reader.listener.ReaderListener;
import com.ralsavia.reader.listener.ResultListener;
import com.ralsavia.reader.model.ReaderModel;
import com.ralsavia.reader.model.User;
import com.ralsavia.reader.model.archive.ArchiveStatusChecker;
import com.ralsavia.reader.model.bookmark.BookmarkList;
import com.ralsavia.reader.model.config.ConfigStore;
import com.ralsavia.reader.model.data.DataStore;
import com.ralsavia.reader.model.issue.PPIssue;
import com.ralsavia.reader.util.AppHelper;
import com.ralsavia.reader.util.PushNotifier;
import com.ralsavia.reader.util.ReaderObserver;
import com.ralsavia.reader.util.feature.FeatureManager;

import java.io.File;
import java.util.List;

/**
 * Application-wide services of the reader.
 */
public interface ReaderContext {

   /**
    * Four overloads resolve a Typeface: by int id, by font file, by name with style, or by name
    * alone.
    */
   Typeface getTypeface(int typefaceId);

   Typeface getTypeface(File fontFile);

   Typeface getTypeface(String fontName, String fontStyle);

   AppHelper getAppHelper();

   BookmarkList createBookmarkList(List<String> list, List<String> list2);

   /**
    * One of five lifecycle hooks (create, start, resume, pause, destroy) that activities forward
    * to this context.
    */
   void onActivityCreate(Activity activity);

   void showToast(Context context, int messageResId);

   void startRequest(Context context, String productId, String issueId, ResultListener listener);

   void trackEvent(Context context, String eventName, String category, String action, String label, String issueId, String pageId);

   void setFolioReader(FolioReader folioReader);

   /**
    * Paired with removeListener further down, as registerObserver is with unregisterObserver;
    * getListener returns a single listener.
    */
   void addListener(ReaderListener listener);

   void registerObserver(ReaderObserver observer);

   void setCurrentIssue(PPIssue issue);

   void openIssue(PPIssue issue, String source, String pageId, String extra);

   void openLink(String link);

   void setOfflineMode(boolean offline);

   Typeface getTypeface(String fontName);

   FeatureManager getFeatureManager();

   void setOrientation(int orientation);

   void onActivityStart(Activity activity);

   void removeListener(ReaderListener listener);

   void unregisterObserver(ReaderObserver observer);

   Bitmap getBitmap(String path);

   AdProvider getAdProvider();

   void onActivityResume(Activity activity);

   void start();

   void onActivityPause(Activity activity);

   void showMessage(String message);

   void stop();

   void onActivityDestroy(Activity activity);

   boolean isTablet();

   PPIssue getCurrentIssue();

   Context getApplicationContext();

   PackageManager getPackageManager();

   Resources getResources();

   SharedPreferences getSharedPreferences(String name, int mode);

   boolean isOnline();

   ReaderListener getListener();

   ArchiveStatusChecker getArchiveStatusChecker();

   String getFolioId();

   ReaderModel getReaderModel();

   int getScreenWidth();

   int getScreenHeight();

   boolean isLoggedIn();

   User getReaderUser();

   DisplayMetrics getDisplayMetrics();

   BookmarkList getBookmarkList();

   DataStore getDataStore();

   ConfigStore getConfigStore();

   String getAppId();

   void reset();

   boolean isDebug();

   void reload();

   AdvManager getAdvertising();

   void hideLoading();

   void setTitle(String title);

   boolean isSubscribed();

   PushNotifier getPushNotifier();

}
