/*
 * Thin helper over BookmarkList that judges duplicates by Bookmark.equals. A bookmark for the same
 * folio, issue and page is not added twice, and removing removes any one bookmark equal to it.
 */
package com.ralsavia.reader.model.bookmark.manager;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.bookmark.Bookmark;
import com.ralsavia.reader.model.bookmark.BookmarkList;

import java.util.List;

/**
 * Adds and removes bookmarks on a bookmark list.
 */
public class BookmarkManager {

    /**
     * The app-wide bookmarks, in the order they were added.
     */
    public List<Bookmark> getBookmarks() {
        return ReaderApp.getInstance().getBookmarks();
    }

    /**
     * A page already bookmarked is not added twice.
     */
    public void addBookmark(Bookmark bookmark, BookmarkList list) {
        if (bookmark != null && !list.contains(bookmark)) {
            list.add(bookmark);
        }
    }

    public void removeBookmark(Bookmark bookmark, BookmarkList list) {
        list.remove(bookmark);
    }
}
