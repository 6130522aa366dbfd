package com.ralsavia.reader.util;

/**
 * The url recorded for an option-menu item; the action is not kept, since nothing reads it.
 */
public class MenuIconEntry {

    private final String url;

    public MenuIconEntry(String url, String action) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
