package com.ralsavia.reader.util;

/**
 * The url and action recorded for an option-menu item.
 */
public class MenuIconEntry {

    private final String url;
    private final String action;

    public MenuIconEntry(String url, String action) {
        this.url = url;
        this.action = action;
    }

    public String getUrl() {
        return url;
    }
}
