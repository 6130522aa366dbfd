/*
 * Keeps a named list of strings by delegating to a PersistedList built from the name and context.
 * Reads hand back a copy instead of the live list.
 */
package com.ralsavia.reader.utils;

import android.content.Context;

import com.ralsavia.reader.util.PersistedList;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of strings persisted under a name.
 */
public class PersistentStringList {

    private final PersistedList items;

    public PersistentStringList(String name, Context context) {
        this.items = new PersistedList(name, context);
    }

    public void add(String item) {
        items.add(item);
    }

    /**
     * A copy of the items, so the list may change while the copy is iterated.
     */
    public List<String> getItems() {
        return new ArrayList<String>(items);
    }

    public boolean remove(String item) {
        // Answers what PersistedList.remove reports, i.e. whether an equal item was present.
        return items.remove(item);
    }
}
