/*
 * Drives the two gallery screens in Robolectric against the content server on port 8089 that
 * AppHarness.server() provides. Each test launches a screen with a view intent carrying the link,
 * waits for its Gallery adapter or for the screen to finish, and then checks three things: the
 * items, the captions after a short settle, and which endpoints the server's request log shows.
 * PPImageGalleryActivity reads a JSON image list. PPGalleryActivity reads a gallery by publication
 * and issue or by post id, or reads the current issue's local gallery files.
 */
package com.ralsavia.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.ralsavia.paperlitcore.R;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.issue.PPIssue;
import com.ralsavia.reader.util.loader.ImageLoader;
import com.ralsavia.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private static final String BASE = "http://localhost:8089";

    /**
     * setup() runs the lifecycle through resume, so the returned screen has already begun loading
     * the link, given both as data and as the original_url extra.
     */
    private static Activity start(Class<? extends Activity> type, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra("original_url", link);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Polls until the screen finishes or its Gallery gets an adapter, then returns that adapter;
     * null means no adapter was set by the time polling stopped.
     */
    private static SpinnerAdapter await(final Activity activity, final int id) throws Exception {
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing() || ((Gallery) activity.findViewById(id)).getAdapter() != null;
            }
        });
        return ((Gallery) activity.findViewById(id)).getAdapter();
    }

    /**
     * The 300 ms settle lets a selection change rebind the caption views before their texts are
     * collected from the gallery layout.
     */
    private static List<String> texts(Activity activity) throws Exception {
        AppHarness.settle(300);
        return AppHarness.texts(activity.findViewById(R.id.native_gallery_layout));
    }

    @Test
    public void imageGalleryShowsTheImagesOfItsJson() throws Exception {
        // Clearing the log first makes the count below cover only this launch: the json.html link
        // must cause exactly one fetch of content.json, whose images come back as absolute URLs.
        AppHarness.server().clearReceived();
        SpinnerAdapter adapter = await(start(PPImageGalleryActivity.class, BASE + "/galleries/12/json.html"), R.id.image_gallery);
        assertEquals(3, adapter.getCount());
        assertEquals(BASE + "/covers/302.png", adapter.getItem(1));
        assertEquals(1, AppHarness.server().received("/galleries/12/content.json").size());
    }

    @Test
    public void imageGalleryFinishesOnLoadFailureOrBadJson() throws Exception {
        AppHarness.server();
        // Two failure routes, a gallery that does not exist and a page whose JSON is bad; the link
        // is the assertion message, so a failure names the route.
        for (String link : new String[] {BASE + "/galleries/99/content.json", BASE + "/galleries/13/json.html"}) {
            Activity activity = start(PPImageGalleryActivity.class, link);
            assertEquals(link, null, await(activity, R.id.image_gallery));
            assertTrue(link, activity.isFinishing());
        }
    }

    @Test
    public void nativeGalleryShowsTheRemoteGalleryAndFollowsTheSelection() throws Exception {
        AppHarness.server().clearReceived();
        // publicationId 200 and issueId 12 resolve to /projects/100/galleries/12, fetched once;
        // backgroundcolor FF8000 carries no alpha and reaches the layout as opaque 0xFFFF8000.
        Activity activity = start(PPGalleryActivity.class, BASE + "/pubsgallery.php?publicationId=200&issueId=12&backgroundcolor=FF8000");
        assertEquals(3, await(activity, R.id.native_gallery_gallery).getCount());
        assertEquals("[October, The October cover]", texts(activity).toString());
        ((Gallery) activity.findViewById(R.id.native_gallery_gallery)).setSelection(2);
        assertEquals("[Autumn covers, The December cover]", texts(activity).toString());
        assertEquals(0xFFFF8000, ((ColorDrawable) activity.findViewById(R.id.native_gallery_layout).getBackground()).getColor());
        assertEquals(1, AppHarness.server().received("/projects/100/galleries/12").size());

        // The post form with id=12 reaches the same gallery and opens on its first item.
        activity = start(PPGalleryActivity.class, BASE + "/pubsgallery-post.php?id=12");
        assertEquals(3, await(activity, R.id.native_gallery_gallery).getCount());
        assertEquals("[October, The October cover]", texts(activity).toString());
    }

    @Test
    public void aNativeGalleryOpenedAgainShowsTheSameTexts() throws Exception {
        AppHarness.server();
        String byId = BASE + "/pubsgallery.php?publicationId=200&issueId=12", post = BASE + "/pubsgallery-post.php?id=12";
        Activity activity = null;
        // Each link shape is opened twice in a row, so captions left over from one screen would
        // show up in the next.
        for (String link : new String[] {byId, byId, post, post}) {
            activity = start(PPGalleryActivity.class, link);
            assertEquals(3, await(activity, R.id.native_gallery_gallery).getCount());
            assertEquals(link, "[October, The October cover]", texts(activity).toString());
        }
        ((Gallery) activity.findViewById(R.id.native_gallery_gallery)).setSelection(1);
        assertEquals("[November, The November cover]", texts(activity).toString());
    }

    @Test
    public void nativeGalleryFinishesWithoutParametersOnABadColourOrAFailedLoad() throws Exception {
        AppHarness.server();
        // Without publicationId and issueId the screen finishes during setup, with no waiting.
        assertTrue(start(PPGalleryActivity.class, BASE + "/pubsgallery.php").isFinishing());
        Activity unknown = start(PPGalleryActivity.class, BASE + "/pubsgallery.php?publicationId=200&issueId=99");
        assertEquals(null, await(unknown, R.id.native_gallery_gallery));
        assertTrue(unknown.isFinishing());
        // A three-digit colour such as FF8 is rejected and the screen finishes; after a short
        // settle the latest toast is the offline loading error.
        assertTrue(start(PPGalleryActivity.class, BASE + "/pubsgallery.php?publicationId=200&issueId=12&backgroundcolor=FF8").isFinishing());
        AppHarness.settle(100);
        assertEquals(ReaderApp.getInstance().getString(R.string.reader_loadingErrorWhileOffline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeGalleryShowsTheIssuesLocalGalleryInAttachmentOrder() throws Exception {
        AppHarness.server();
        String link = BASE + "/pubsgallery.php?publicationId=200&issueId=12";
        // The local gallery sits under the expanded path of this issue's article URL for the link:
        // res/<id>.png images plus a gallery.json listing attachment 902 before 901.
        PPIssue issue = new PPIssue("otdergi-2026-10", null);
        ReaderApp.getInstance().setCurrentIssue(issue);
        File folder = new File(ImageLoader.getInstance().getExpandedPath(issue, issue.resolveArticleUrl(link)));
        new File(folder, "res").mkdirs();
        for (String name : new String[] {"901", "902"}) {
            Files.copy(new File("stubs/data/covers/301.png").toPath(), new File(folder, "res/" + name + ".png").toPath());
        }
        String attachment = "{\"id\":\"%s\",\"title\":\"%s\",\"description\":\"Local\"}";
        String json = "{\"post\":{\"attachments\":[" + String.format(attachment, "902", "Second") + ","
                + String.format(attachment, "901", "First") + "]}}";
        Files.write(new File(folder, "gallery.json").toPath(), json.getBytes());
        Activity activity = start(PPGalleryActivity.class, link);
        SpinnerAdapter adapter = await(activity, R.id.native_gallery_gallery);
        // Item 0 is 902.png, so the order follows the attachments rather than the file names, and
        // the captions are that attachment's title and description.
        assertEquals("902.png", ((File) adapter.getItem(0)).getName());
        assertEquals("[Second, Local]", texts(activity).toString());

        // An attachment id that names no file leaves the local gallery out: the remote one shows.
        Files.write(new File(folder, "gallery.json").toPath(), json.replace("901", "900").getBytes());
        activity = start(PPGalleryActivity.class, link);
        assertEquals(3, await(activity, R.id.native_gallery_gallery).getCount());
        assertEquals("[October, The October cover]", texts(activity).toString());
    }
}
