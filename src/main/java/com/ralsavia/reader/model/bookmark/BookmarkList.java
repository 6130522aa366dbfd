/*
 * Persistent ArrayList of bookmarks. The constructor reads the JSON list from private shared
 * preferences, and add and remove write the whole list back through save. Only these two overrides
 * write through; any other change to the list is stored at the next add or successful remove.
 */
package com.ralsavia.reader.model.bookmark;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The app-wide bookmarks, kept in the app's preferences: each add or remove is saved at once, so
 * the list survives restarts.
 */
public class BookmarkList extends ArrayList<Bookmark> {

    private static final long serialVersionUID = 1L;
    private static final String PREFERENCES = "bookmarks";
    private static final String KEY = "bookmark_list";

    /**
     * Transient, so Gson never tries to serialize the preferences handle.
     */
    private final transient SharedPreferences preferences;

    /**
     * Starts with the saved bookmarks; unreadable saved data starts an empty list.
     */
    public BookmarkList(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String json = preferences.getString(KEY, null);
        if (json != null) {
            try {
                List<Bookmark> saved = new Gson().fromJson(json, new TypeToken<List<Bookmark>>() {
                }.getType());
                if (saved != null) {
                    // super.addAll fills the list without going through the overridden add, so
                    // loading writes nothing back.
                    super.addAll(saved);
                }
            } catch (JsonParseException e) {
                // nothing usable was saved
            }
        }
    }

    @Override
    public boolean add(Bookmark bookmark) {
        boolean added = super.add(bookmark);
        save();
        return added;
    }

    @Override
    public boolean remove(Object bookmark) {
        boolean removed = super.remove(bookmark);
        if (removed) {
            save();
        }
        return removed;
    }

    private void save() {
        // apply writes in the background, and the plain ArrayList copy makes Gson write just the
        // elements.
        preferences.edit().putString(KEY, new Gson().toJson(new ArrayList<Bookmark>(this))).apply();
    }
}
