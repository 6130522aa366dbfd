package com.ralsavia.reader.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * Deletes files and directories. A path that cannot be deleted yet stays marked and is retried by
 * the next cleaner.
 */
public class FileCleaner {

    private static final String PENDING = "file_cleaner_pending";

    private final PersistedList pending;

    public FileCleaner(Context context) {
        this.pending = new PersistedList(PENDING, context);
        for (String path : pending) {
            if (delete(new File(path))) {
                pending.remove(path);
            }
        }
    }

    public void add(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (!delete(new File(path)) && !pending.contains(path)) {
            pending.add(path);
        }
    }

    private static boolean delete(File file) {
        if (!file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        boolean deleted = file.delete();
        if (!deleted) {
            Log.w("Ralsavia", "FileCleaner - unable to delete " + file.getAbsolutePath());
        }
        return deleted;
    }
}
