/*
 * Builds an options menu from app configuration keys. For each index it reads a URL, skips items
 * that shouldn't show, adds an item titled from config and gives it an icon. Each shown item's URL
 * is recorded in the returned SparseArray under its menu item id. Bookmark items under a remote
 * archive get a not-archived icon at once; an asynchronous archive check later replaces it on the
 * UI thread with an archived or not-archived icon.
 */
package com.ralsavia.reader.pdf.menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.ralsavia.paperlitcore.R;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.ReaderControls;
import com.ralsavia.reader.exception.ReaderException;
import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.model.ResultCallback;
import com.ralsavia.reader.model.TextResolver;
import com.ralsavia.reader.model.archive.ArchiveStatusChecker;
import com.ralsavia.reader.model.archive.ArchiveType;
import com.ralsavia.reader.util.MenuIconEntry;
import com.ralsavia.reader.util.ui.BrowserIconLoader;
import com.ralsavia.reader.util.ui.MenuBuilder;

public class PdfMenuBuilder implements MenuBuilder {
	/**
	 * buildMenu calls this for every shown item with no null check, so it must be set before
	 * buildMenu runs.
	 */
	TextResolver textResolver;
	/**
	 * config key prefix
	 */
	private String keyPrefix = "menu";
	// config variables
	
	private String keyVariant;

	@Override
    public SparseArray<MenuIconEntry> buildMenu(Menu menu, AppConfig appConfig,
    		final Activity activity, final int height, int count, final int width) {
        BrowserIconLoader iconLoader = new BrowserIconLoader(activity
                .getResources(), activity.getAssets());
        SparseArray<MenuIconEntry> iconEntries = new SparseArray<>();

        // Indices run from 1 through count + 1 inclusive. For example, count 2 reads the keys
        // menu-url-1, menu-url-2 and menu-url-3.
        for (int i = 1; i <= count + 1; i++) {
        	// A non-empty keyVariant is inserted with a trailing hyphen, so variant "pdf" turns
        	// "menu-url-2" into "menu-url-pdf-2".
        	String variant = TextUtils.isEmpty(keyVariant) ? "" : String.format("%s-", keyVariant);
        	// config value holding the item's url
            String url = appConfig.getValue(String.format("%s-url-%s%d", keyPrefix, variant,i));
            // A skipped index adds no item, but the following items keep their own index-based
            // ids.
            if (!shouldShowItem(url, activity)){
                continue;
            }
            addMenuItem(menu, appConfig, activity, height, width, iconLoader, iconEntries, i, variant, url);
        }

        return iconEntries;
    }


    private boolean shouldShowItem(String url, Activity activity){

        if (TextUtils.isEmpty(url)) return false;

        // Matching ignores case. Both cases fall through to the ReaderControls check, and every
        // other non-empty URL is shown.
        switch (url.toLowerCase()) {
            case "ralsavia://search":
            case "ralsavia://edit":
            //search and edit are only shown in activities offering the reader controls
                if (!(activity instanceof ReaderControls)){
                    return false;
                }

        }

        return true;

    }
    private void addMenuItem(Menu menu, AppConfig appConfig, Activity activity, int height, int width,
                             BrowserIconLoader iconLoader, SparseArray<MenuIconEntry> iconEntries, int index, String variant, String menuURL) {
        // config key of the item's title
        String title = String.format("%s-text-%s%d", keyPrefix, variant, index);
        // The default text is "Menu " plus the index, for example "Menu 4".
        String text = textResolver.resolve(appConfig, title,
                String.format("Menu %d", index));

        // The item id is the index, except index 3, which takes edit_option_menu as its id.
        int menuItemId = index;
        if (index == 3) {
            menuItemId = R.id.edit_option_menu;

        }

        MenuItem menuItem = menu.add(Menu.NONE, menuItemId, Menu.NONE, text);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        String icon = "";

        // Only bookmark URLs under a remote archive take the asynchronous icon path. If
        // getArchiveType throws, icon keeps its initial empty string and is still passed to
        // applyIcon.
        if (menuURL.startsWith("ralsavia://bookmarks")) {
            try {
                if (ReaderApp.getArchiveType() == ArchiveType.REMOTE_ARCHIVE) {

                    icon = resolveArchiveIcon(activity, height, width, iconLoader, iconEntries, menuURL, menuItem);
                } else {
                    icon = String.format("%s-icon-%s%d", keyPrefix, variant, index);
                }
            } catch (ReaderException e) {
                e.printStackTrace();
            }
        } else {
            // config key of the item's icon
            icon = String.format("%s-icon-%s%d", keyPrefix, variant, index);
        }

        applyIcon(height, width, iconLoader, iconEntries, menuURL, menuItem, icon);
    }

    private String resolveArchiveIcon(final Activity activity, final int height, final int width, final BrowserIconLoader iconLoader, final SparseArray<MenuIconEntry> iconEntries, final String menuURL, final MenuItem menuItem) {
        Intent intent = activity.getIntent();
        // The issue and publication ids come from the hosting activity's intent extras.
        String issueId = intent.getStringExtra("READER_INTENT_ISSUE_ID");
        String publicationId = intent.getStringExtra("READER_INTENT_PUBLICATION_ID");
        ArchiveStatusChecker archiveStatusChecker = ReaderApp.getInstance().getArchiveStatusChecker();
        updateArchivedIcon(activity, height, width, iconLoader, iconEntries, menuURL, menuItem, issueId, publicationId, archiveStatusChecker);
        // The not-archived icon is applied immediately while checkArchived runs, and the callback
        // may replace it later.
        return "/assets/not-archived-icon.png";
    }

    private void updateArchivedIcon(final Activity context, final int height, final int width, final BrowserIconLoader iconLoader, final SparseArray<MenuIconEntry> iconEntries, final String menuURL, final MenuItem menuItem, String issueId, String publicationId, ArchiveStatusChecker archiveStatusChecker) {
        archiveStatusChecker.checkArchived(
                publicationId,
                issueId,
                new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        final String icon = result.booleanValue() ? "/assets/archived-icon.png" : "/assets/not-archived-icon.png";
                        // Posting to the UI thread keeps the menu item change on that thread,
                        // whatever thread the callback runs on.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applyIcon(height, width, iconLoader, iconEntries, menuURL, menuItem, icon);
                            }
                        });
                    }
                }
        );
    }

    private void applyIcon(int height, int width, BrowserIconLoader iconLoader, SparseArray<MenuIconEntry> iconEntries, String menuURL, MenuItem menuItem, String iconRefs) {
        // A null reference skips both the icon and the entry. Otherwise the entry is recorded even
        // when the drawable fails to load.
        if (iconRefs != null) {
            BitmapDrawable bitmapDrawable = iconLoader
                    .loadIcon(iconRefs, width, height);

            if (bitmapDrawable != null) {
                menuItem = menuItem.setIcon(bitmapDrawable);
                MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            }
            // Entries are keyed by item id, so the archive callback overwrites the entry already
            // put for the same item.
            iconEntries.put(menuItem.getItemId(), new MenuIconEntry(menuURL,
                    menuURL));
        }
    }
}
