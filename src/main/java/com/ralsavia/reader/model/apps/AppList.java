/*
 * An ArrayList of app entries; hasItems is true once at least one item has been added.
 */
package com.ralsavia.reader.model.apps;

import java.util.ArrayList;

/**
 * The apps loaded after sign-in.
 */
public class AppList extends ArrayList<AppListItem> {

    private static final long serialVersionUID = 1L;

    public boolean hasItems() {
        return !isEmpty();
    }
}
