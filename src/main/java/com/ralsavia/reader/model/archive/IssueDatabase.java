/*
 * SQLite store of archive entries in a single table. Writes go through insert, which copies the
 * four lookup columns out of the entry and stores the whole entry as Gson JSON. Reads go through
 * query, which turns the JSON of the first matching row back into an ArchiveEntry. The unique
 * (name, date) constraint makes a second insert for the same pair replace the first row.
 */
package com.ralsavia.reader.model.archive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.ralsavia.reader.model.ArchiveEntry;
import com.ralsavia.reader.model.issue.PPIssue;

import java.util.ArrayList;

/**
 * The issues stored on the device. Each row keeps an archive entry as JSON, next to the columns
 * it is looked up by: internal name and date, or publication name and issue name. Storing an
 * issue again replaces its row.
 */
public class IssueDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "issues.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "issues";

    private final Context context;
    private final Gson gson = new Gson();

    public IssueDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite treats NULLs as distinct in a UNIQUE constraint, so rows with a null name or date
        // never replace each other.
        db.execSQL("CREATE TABLE " + TABLE + " (name TEXT, date TEXT, publication_name TEXT, issue_name TEXT,"
                + " entry TEXT NOT NULL, UNIQUE (name, date) ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, so every stored issue is lost on
        // upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public Context getContext() {
        return context;
    }

    public ArchiveEntry find(String name, String date) {
        // Null arguments return null without touching the database.
        if (name == null || date == null) {
            return null;
        }
        return query("name = ? AND date = ?", name, date);
    }

    public ArchiveEntry findEntry(String publicationName, String issueName) {
        if (publicationName == null || issueName == null) {
            return null;
        }
        return query("publication_name = ? AND issue_name = ?", publicationName, issueName);
    }

    public boolean contains(String name, String date) {
        return find(name, date) != null;
    }

    /**
     * Stores what the issue knows about itself, its page list included.
     */
    public void store(PPIssue issue) {
        ArchiveEntry entry = new ArchiveEntry(issue.getName(), issue.getIssueDate(), issue.getPublicationId(),
                issue.getPublicationName(), -1, issue.getIssueId(), issue.getIssueName(), issue.getTitle(),
                issue.getUrl(), issue.getCoverUrl(), issue.getFileName(), issue.getVersion(), issue.getFormat(),
                issue.getIssueNumber(), issue.getKind());
        // Page data goes only into the entry's JSON; it has no column of its own.
        entry.setPageIndexes(issue.getPageIndexes());
        entry.setPageList(issue.getPageList());
        insert(getWritableDatabase(), entry);
    }

    /**
     * Records an issue by name and date alone; a stored issue with both is left as it is.
     */
    public void store(String name, String date) {
        // Without this check, the REPLACE conflict rule would overwrite a full entry with this
        // bare one.
        if (!contains(name, date)) {
            insert(getWritableDatabase(), new ArchiveEntry(name, date, null, null, -1, null, null, null, null,
                    null, null, -1, null, -1, null));
        }
    }

    /**
     * Stores all entries in one transaction. A null list stores nothing.
     */
    public void saveAll(ArrayList<ArchiveEntry> entries) {
        if (entries == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ArchiveEntry entry : entries) {
                insert(db, entry);
            }
            // Marks the batch for commit only after every insert has run; an exception skips this,
            // and endTransaction then rolls everything back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void insert(SQLiteDatabase db, ArchiveEntry entry) {
        ContentValues values = new ContentValues();
        values.put("name", entry.getName());
        values.put("date", entry.getDate());
        values.put("publication_name", entry.getPublicationName());
        values.put("issue_name", entry.getIssueName());
        // The full entry, page data included, is what find and findEntry read back; the other
        // columns exist only for lookup.
        values.put("entry", gson.toJson(entry));
        db.insert(TABLE, null, values);
    }

    private ArchiveEntry query(String selection, String... args) {
        // Limit "1" returns at most one row, and with no ordering given, SQLite decides which one
        // comes back when several rows match.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] {"entry"}, selection, args, null, null, null, "1");
        try {
            return cursor.moveToFirst() ? gson.fromJson(cursor.getString(0), ArchiveEntry.class) : null;
        } finally {
            // Closed in finally so the cursor is released even when the JSON cannot be parsed.
            cursor.close();
        }
    }
}
