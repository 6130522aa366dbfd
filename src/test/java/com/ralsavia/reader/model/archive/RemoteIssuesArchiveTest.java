/*
 * Tests the remote issues archive that ArchiveStatusChecker keeps per device on the local server.
 * put() archives issues the way another app of the user would, fetch() reads the archive back, and
 * names() renders entries for comparison. Downloading an issue deletes it from the archive. While
 * offline, the delete is queued and the last list is served; a later online fetch or
 * ArchiveUpdater replays the queue.
 */
package com.ralsavia.reader.model.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.model.ArchiveEntry;
import com.ralsavia.reader.model.issue.PPIssue;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.stub.server.ContentServer;
import com.ralsavia.testing.AppHarness;
import com.ralsavia.testing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RemoteIssuesArchiveTest {

    /**
     * The names also serve as the archive dates in put().
     */
    private static final String OCT = "otdergi-2026-10", NOV = "otdergi-2026-11", DEC = "otdergi-2026-12";

    @Test
    public void listsChecksAndDownloadsArchivedIssues() throws Exception {
        // OCT is put twice but lists once; loadArchive keeps only the asked names and returns OCT
        // before NOV, though NOV was asked first.
        put(DEC, NOV, OCT, OCT);
        Result<ArrayList<ArchiveEntry>> listed = new Result<>();
        ReaderApp.getInstance().getIssueDetails().loadArchive(listed, new ArrayList<>(Arrays.asList(NOV, OCT)));
        assertEquals("[" + OCT + ", " + NOV + "]", names(listed.get()));

        Result<Boolean> archived = new Result<>();
        archive().checkArchived("200", "303", archived);
        assertTrue(archived.get());

        Result<PPIssue> downloaded = new Result<>();
        // Downloading NOV removes it from the archive, so the next fetch lists DEC and OCT only.
        archive().downloadIssue(NOV, NOV, false, downloaded, true);
        assertEquals(NOV, downloaded.get().getName());
        assertEquals("[" + DEC + ", " + OCT + "]", names(fetch()));
    }

    @Test
    public void fallsBackOfflineAndReplaysQueuedCommands() throws Exception {
        ContentServer server = AppHarness.server();
        put(OCT, NOV);
        fetch();
        // network(null) takes the device offline and returns the online info for later; both
        // downloads then queue deletes, DEC's for an issue never archived.
        NetworkInfo online = network(null);
        archive().downloadIssue(OCT, OCT, false, null, true);
        archive().downloadIssue(DEC, DEC, false, null, true);
        // Offline, fetch serves the last list without the downloaded OCT.
        assertEquals("[" + NOV + "]", names(fetch()));

        network(online);
        server.clearReceived();
        // Back online, the fetch replays both queued deletes and one fails with 500. That one
        // stays queued, so the next fetch sends a single delete, for OCT, and makes no list
        // request.
        server.failNext("/archive/delete", 500, 1);
        assertEquals("[" + NOV + "]", names(fetch()));
        assertEquals(2, server.received("/archive/delete").size());
        server.clearReceived();
        fetch();
        assertEquals(OCT, server.received("/archive/delete").get(0).query.get("name"));
        assertEquals(1, server.received("/archive/delete").size());
        assertEquals(0, server.received("/archive/list").size());
    }

    @Test
    public void errorRepliesCountAsFailures() throws Exception {
        ContentServer server = AppHarness.server();
        put(OCT, NOV);
        fetch();
        // A 500 on the list request makes fetch keep the previous list.
        server.failNext("/archive/list", 500, 1);
        assertEquals("[" + OCT + ", " + NOV + "]", names(fetch()));

        server.clearReceived();
        // A 500 on the delete after downloading OCT counts as a failure too. The next fetch sends
        // it again, giving two requests, and lists only NOV.
        server.failNext("/archive/delete", 500, 1);
        archive().downloadIssue(OCT, OCT, false, null, true);
        assertEquals("[" + NOV + "]", names(fetch()));
        assertEquals(2, server.received("/archive/delete").size());
    }

    @Test
    public void updaterReplaysQueuedCommandsAndRefreshesArchivedIssues() throws Exception {
        final ContentServer server = AppHarness.server();
        put(OCT);
        NetworkInfo online = network(null);
        archive().downloadIssue(NOV, NOV, false, null, true);
        fetch();
        network(online);
        server.clearReceived();
        // ArchiveUpdater replays the queued NOV delete without any fetch; the test waits for its
        // request for issue 301 of publication 200.
        new ArchiveUpdater(archive(), ReaderApp.getInstance().getApiClient()).start();
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.received("/projects/100/publications/200/issues/301").size() == 1;
            }
        }));
        assertEquals(NOV, server.received("/archive/delete").get(0).query.get("name"));
    }

    private static ArchiveStatusChecker archive() {
        return ReaderApp.getInstance().getArchiveStatusChecker();
    }

    /** Makes the network active (none when null) and gives the one before. */
    private static NetworkInfo network(NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) ReaderApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(network);
        return before;
    }

    /** Archives the issues (their names as dates) for this device, as another app of the user would. */
    private static void put(String... names) throws Exception {
        AppHarness.server();
        for (String name : names) {
            // Each call hits the put command URL with this device's id, so a fetch for the same
            // device sees the entry.
            new URL(AppConfig.getInstance().getCommandUrl("remote-archive-url-put") + "?deviceId="
                    + StringUtils.getDeviceId(ReaderApp.getInstance()) + "&name=" + name + "&date=" + name).openStream().close();
        }
    }

    private static ArrayList<ArchiveEntry> fetch() throws Exception {
        Result<ArrayList<ArchiveEntry>> result = new Result<>();
        archive().fetchIssues(result, null);
        return result.get();
    }

    private static String names(ArrayList<ArchiveEntry> entries) {
        ArrayList<String> names = new ArrayList<>();
        // Only the names are kept, and the list's toString gives the "[a, b]" form the assertions
        // build.
        for (ArchiveEntry entry : entries) {
            names.add(entry.getName());
        }
        return names.toString();
    }
}
