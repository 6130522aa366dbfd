/*
 * Contract for filling an options menu from the configuration, answering each created item id's
 * icon entry, keyed by id.
 */
package com.ralsavia.reader.util.ui;

import android.app.Activity;
import android.util.SparseArray;
import android.view.Menu;

import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.util.MenuIconEntry;

/**
 * Builds option-menu items from the configuration and returns the icon entry of each item id.
 */
public interface MenuBuilder {

    SparseArray<MenuIconEntry> buildMenu(Menu menu, AppConfig appConfig, Activity activity,
            int height, int count, int width);
}
