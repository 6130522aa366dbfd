/*
 * Checks that saving an archive entry through SaveLocalCopyTask writes it to the app's issue
 * database, and that running LocalIssuesArchive on a saved issue hands the issue back while
 * deleting two files: its downloaded file and the file prefetched for its issue URL. Both tests
 * start with save(), which blocks on its Result until the task reports, so every later lookup sees
 * the stored row. The entry's name, date, publication id 200 and issue id 301 tie the saved row to
 * the issue the reader loads with those ids.
 */
package com.ralsavia.reader.model.archive.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.model.ArchiveEntry;
import com.ralsavia.reader.model.archive.ArchiveStatusChecker;
import com.ralsavia.reader.model.issue.PPIssue;
import com.ralsavia.reader.util.loader.ImageLoader;
import com.ralsavia.testing.AppHarness;
import com.ralsavia.testing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalIssuesArchiveTest {

    /**
     * The issue's name and date together key the saved entry. The name is also the base of its
     * file name, so the file is otdergi-2026-10.pdf.
     */
    private static final String NAME = "otdergi-2026-10", DATE = "2026-10-01";

    @Test
    public void savesEntriesInTheIssueDatabase() throws Exception {
        // The row has to be stored before the checker is asked, so save() returns only after the
        // task has reported.
        save();
        ArchiveStatusChecker archive = ReaderApp.getInstance().getArchiveStatusChecker();
        assertTrue(archive.hasIssueLocal(NAME, DATE));
        assertEquals("October 2026", archive.findIssue(NAME, DATE).getTitle());
        // The database is searched by publication name and issue name, the fourth and seventh
        // constructor arguments of the entry built in save().
        assertEquals(NAME + ".pdf", ReaderApp.getInstance().getDatabase().findEntry("otdergi-monthly", NAME).getFileName());
    }

    @Test
    public void deletesTheDownloadedFileOfAnIssueTheReaderOpened() throws Exception {
        AppHarness.server();
        save();
        Result<PPIssue> opened = new Result<>();
        // Loading the issue as the reader does leaves its default file on disk, and the archive
        // run must remove that file later.
        ReaderApp.getInstance().getIssueDetails().loadIssue("200", "301", false, opened, false);
        File file = ImageLoader.getInstance().getFile(opened.get().getDefaultFileName(), false);
        assertTrue(file.isFile());
        Result<File> cached = new Result<>();
        // A second file is cached for the issue URL built from the name and the opened issue's
        // locale, so the test can check that this copy is removed too.
        ImageLoader.getInstance().prefetch(AppConfig.getInstance().buildIssueUrl(NAME, opened.get().getLocale(), false), cached);
        assertTrue(cached.get().isFile());
        Result<PPIssue> reloaded = new Result<>();
        // Run with the fourth argument true, the archive reports the issue by name, and both files
        // are gone by the time its result is read.
        new LocalIssuesArchive(ReaderApp.getInstance().getDatabase(), NAME, DATE, true, reloaded).execute();
        assertEquals(NAME, reloaded.get().getName());
        assertFalse(file.exists());
        assertFalse(cached.get().exists());
    }

    /**
     * Stores one entry for the issue and waits on the Result, so callers see the row once this
     * returns.
     */
    private static void save() throws Exception {
        Result<Void> saved = new Result<>();
        new SaveLocalCopyTask(ReaderApp.getInstance().getDatabase(), new ArrayList<>(Arrays.asList(new ArchiveEntry(NAME, DATE, "200",
                "otdergi-monthly", 1.4f, "301", NAME, "October 2026", null, null, NAME + ".pdf", 1, "pdf", 301, "magazine"))),
                saved).execute();
        saved.get();
    }
}
