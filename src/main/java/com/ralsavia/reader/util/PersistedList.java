package com.ralsavia.reader.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A list of strings persisted under a name. Each add or remove is written through at once.
 * Iteration runs over a copy, so elements may be removed inside a for-each loop.
 */
public class PersistedList extends ArrayList<String> {

    private static final String PREFERENCES = "persisted_lists";

    private final SharedPreferences preferences;
    private final String name;

    public PersistedList(String name, Context context) {
        this.name = name;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        super.addAll(read(preferences, name));
    }

    public static void save(Context context, String name, ArrayList<String> items) {
        write(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE), name, items);
    }

    @Override
    public boolean add(String item) {
        boolean changed = super.add(item);
        persist();
        return changed;
    }

    @Override
    public boolean remove(Object item) {
        boolean changed = super.remove(item);
        if (changed) {
            persist();
        }
        return changed;
    }

    @Override
    public Iterator<String> iterator() {
        return Collections.unmodifiableList(new ArrayList<String>(this)).iterator();
    }

    private void persist() {
        write(preferences, name, this);
    }

    private static List<String> read(SharedPreferences preferences, String name) {
        List<String> items = new ArrayList<String>();
        String stored = preferences.getString(name, null);
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    items.add(array.getString(i));
                }
            } catch (JSONException e) {
                items.clear();
            }
        }
        return items;
    }

    private static void write(SharedPreferences preferences, String name, List<String> items) {
        JSONArray array = new JSONArray();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                array.put(items.get(i));
            }
        }
        preferences.edit().putString(name, array.toString()).apply();
    }
}
