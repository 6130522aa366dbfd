/*
 * Exercises IssueRepository.loadIssue for publication 200 against the content server: a downloaded
 * PDF issue, a folio issue whose first fetch fails, issues in other formats, and issues known only
 * from archive entries. Most tests go through load(), which starts the server, asks for the issue
 * and blocks on the Result until the loaded PPIssue arrives. The failure tests call loadIssue
 * directly and watch its outcome through the log or through a Result that carries the exception.
 */
package com.ralsavia.reader.model.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.ArchiveEntry;
import com.ralsavia.reader.model.folio.PPIssueFolio;
import com.ralsavia.stub.server.ContentServer;
import com.ralsavia.testing.AppHarness;
import com.ralsavia.testing.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class IssueLoaderTest {

    @Test
    public void loadsADownloadedPdfIssue() throws Exception {
        // Clearing the server's record of requests makes the count below cover only this load,
        // which must ask for issue 301 exactly once.
        AppHarness.server().clearReceived();
        PPIssue issue = load("301");
        assertTrue(issue.isLoaded());
        assertEquals("October 2026", issue.getTitle());
        assertSame(issue, ReaderApp.getInstance().getCurrentIssue());
        assertEquals(1, AppHarness.server().received("/projects/100/publication-names/otdergi-monthly/issues/301").size());
    }

    @Test
    public void loadsAFolioIssueOnceItsFolioIsFetched() throws Exception {
        // The next request for the folio file answers 500, so the first load fails and the later
        // load through load() gets the file.
        AppHarness.server().failNext("/issues/otdergi-folio/file", 500, 1);
        ReaderApp.getInstance().getIssueDetails().loadIssue("200", "311", false, null, false);
        // A failed load reports only through the log tag, so the test polls the log while the main
        // looper runs.
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowLog.getLogsForTag("Ralsavia").toString().contains("unable to load issue 200/311");
            }
        }));
        // The second attempt fetches the folio, and the returned PPIssueFolio's folder then holds
        // Folio.xml.
        PPIssueFolio folio = (PPIssueFolio) load("311");
        assertTrue(new File(folio.getFolderPath(), "Folio.xml").isFile());
    }

    @Test
    public void loadsEachFormatAndKeepsRequestedPages() throws Exception {
        // Issue 312 resolves a relative article name under its pages/1 folder on the server. For
        // example, a.html becomes BASE/projects/100/publications/200/issues/312/pages/1/a.html.
        assertEquals(ContentServer.BASE + "/projects/100/publications/200/issues/312/pages/1/a.html",
                load("312").resolveArticleUrl("a.html"));

        // pages is private, so it is read by reflection. Issue 313 keeps a single page, titled
        // Features.
        Field pages = PPIssue.class.getDeclaredField("pages");
        pages.setAccessible(true);
        List<?> kept = (List<?>) pages.get(load("313"));
        assertEquals(1, kept.size());
        assertEquals("Features", ((IssuePage) kept.get(0)).getTitle());
    }

    @Test
    public void anIssueTheServerLacksFailsToLoad() throws Exception {
        AppHarness.server();
        // This entry is for an issue the server does not have. The -1 values and the nulls fill
        // fields that the test does not use.
        ReaderApp.getInstance().getDatabase().saveAll(new ArrayList<>(Arrays.asList(new ArchiveEntry("gone", "1999",
                "200", "otdergi-monthly", -1, "201", "gone", null, null, null, null, -1, "pdf", -1, null))));
        IssueRepository issues = ReaderApp.getInstance().getIssueDetails();
        // The return value is unused. The two-argument loadIssue that follows takes no ids, so the
        // test relies on this lookup of name and date coming first.
        issues.findIssue("gone", "1999");
        Result<Exception> error = new Result<>();
        // Here the Result receives the exception the load failed with, not an issue.
        issues.loadIssue(error, false);
        assertEquals("Unable to load data", error.get().getMessage());
    }

    @Test
    public void anArchivedIssueOfAnotherFormatWithPagesStillLoads() throws Exception {
        AppHarness.server();
        // The entry is marked html rather than pdf and keeps the issue id 301, so the load starts
        // from the archive row instead of a downloaded file.
        ArchiveEntry entry = new ArchiveEntry("otdergi-2026-10", "2026-10-01", "200", "otdergi-monthly", -1, "301", "301",
                "October 2026", null, null, null, -1, "html", -1, null);
        // Each page is a JSON object serialised to a string, so the stored page list is a JSON
        // array of strings with one entry whose url is index.html.
        entry.setPageList(new JSONArray().put(new JSONObject().put("url", "index.html").toString()).toString());
        ReaderApp.getInstance().getDatabase().saveAll(new ArrayList<>(Arrays.asList(entry)));
        assertTrue(load("301").isLoaded());
    }

    /** Loads the issue of the main publication as the reader does. */
    private static PPIssue load(String issueId) throws Exception {
        AppHarness.server();
        Result<PPIssue> loaded = new Result<>();
        // get() blocks until the load reports, so callers always receive a finished issue or the
        // error get() raises.
        ReaderApp.getInstance().getIssueDetails().loadIssue("200", issueId, false, loaded, true);
        return loaded.get();
    }
}
