package com.ralsavia.reader.model.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.model.ArchiveEntry;
import com.ralsavia.reader.model.folio.PPIssueFolio;
import com.ralsavia.reader.util.loader.ImageLoader;
import com.ralsavia.stub.server.ContentServer;
import com.ralsavia.testing.AppHarness;
import com.ralsavia.testing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IssueLoaderTest {

    @Test
    public void loadsADownloadedPdfIssue() throws Exception {
        AppHarness.server().clearReceived();
        PPIssue issue = load("301");
        assertTrue(issue.isLoaded());
        assertEquals("October 2026", issue.getTitle());
        assertSame(issue, ReaderApp.getInstance().getCurrentIssue());
        assertEquals(1, AppHarness.server().received("/projects/100/publication-names/otdergi-monthly/issues/301").size());
    }

    @Test
    public void loadsEachFormatAndKeepsRequestedPages() throws Exception {
        // A folio's file is cached under its folio id, here its publication's id.
        download("200", ContentServer.BASE + "/issues/otdergi-folio/file");
        PPIssueFolio folio = (PPIssueFolio) load("311");
        assertTrue(new File(folio.getFolderPath(), "Folio.xml").isFile());

        assertEquals(ContentServer.BASE + "/projects/100/publications/200/issues/312/pages/1/a.html",
                load("312").resolveArticleUrl("a.html"));

        Field pages = PPIssue.class.getDeclaredField("pages");
        pages.setAccessible(true);
        List<?> kept = (List<?>) pages.get(load("313"));
        assertEquals(1, kept.size());
        assertEquals("Features", ((IssuePage) kept.get(0)).getTitle());
    }

    @Test
    public void anIssueTheServerLacksFailsToLoad() throws Exception {
        AppHarness.server();
        ReaderApp.getInstance().getDatabase().saveAll(new ArrayList<>(Arrays.asList(new ArchiveEntry("gone", "1999",
                "200", "otdergi-monthly", -1, "201", "gone", null, null, null, null, -1, "pdf", -1, null))));
        IssueRepository issues = ReaderApp.getInstance().getIssueDetails();
        issues.findIssue("gone", "1999");
        Result<Exception> error = new Result<>();
        issues.loadIssue(error, false);
        assertEquals("Unable to load data", error.get().getMessage());
    }

    /** Loads the issue of the main publication as the reader does, once its file is downloaded. */
    private static PPIssue load(String issueId) throws Exception {
        download(null, AppConfig.getInstance().buildIssueUrl(issueId, null, false));
        Result<PPIssue> loaded = new Result<>();
        ReaderApp.getInstance().getIssueDetails().loadIssue("200", issueId, false, loaded, true);
        return loaded.get();
    }

    /** Caches the file under the key (its url when null), as a finished download leaves it. */
    public static void download(String key, String url) throws Exception {
        AppHarness.server();
        Result<File> file = new Result<>();
        ImageLoader.getInstance().loadFile(key != null ? key : url, url, file);
        assertTrue(file.get().isFile());
    }
}
