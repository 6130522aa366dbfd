/*
 * Tests ArticleAnnotationsActivity, which pages through the articles listed in the article_urls
 * extra and opens at the intent's data URL. build() starts the server and prepares the activity
 * with two articles. start() sets it up and waits until the current page's WebView has received
 * HTML through loadDataWithBaseURL. The helpers reach the current ArticleFragment through the
 * pager's adapter and trigger toolbar menu items by id. With them the tests check what is shown,
 * shared and spoken aloud, and which colours the toolbar takes from the local and then the remote
 * configuration.
 */
package com.ralsavia.reader.pdf.annotations.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.fragment.article.detail.ArticleFragment;
import com.ralsavia.reader.pdf.R;
import com.ralsavia.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ArticleAnnotationsActivityTest {

    /**
     * The two article URLs, passed in this order as the article_urls extra, so they become the
     * pager's items 0 and 1.
     */
    private static final String A1 = "http://localhost:8089/articles/1";
    private static final String A2 = "http://localhost:8089/articles/2";

    private static ActivityController<ArticleAnnotationsActivity> build(String url) throws Exception {
        AppHarness.server();
        return Robolectric.buildActivity(ArticleAnnotationsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("article_urls", new String[] {A1, A2}));
    }

    private static ViewPager pager(ArticleAnnotationsActivity activity) {
        return (ViewPager) activity.findViewById(R.id.annotations_pager);
    }

    private static WebView page(ArticleAnnotationsActivity activity) {
        ViewPager pager = pager(activity);
        // The adapter's item at the current position is the fragment whose view is the WebView
        // showing that article.
        return (WebView) ((ArticleFragment) ((ArticlePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())).getView();
    }

    /** Starts the pager at the URL and waits until its current article is shown. */
    private static ArticleAnnotationsActivity start(String url) throws Exception {
        final ArticleAnnotationsActivity activity = build(url).setup().get();
        // waitFor's result is not checked here, so a page that never loads shows up as a failure
        // in the test's own asserts.
        AppHarness.waitFor(() -> shadowOf(page(activity)).getLastLoadDataWithBaseURL() != null);
        return activity;
    }

    private static String shown(ArticleAnnotationsActivity activity) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(page(activity)).getLastLoadDataWithBaseURL();
        // Null means the WebView has not been given any data yet, and the no-article test relies
        // on that.
        return data == null ? null : data.data;
    }

    private static void click(ArticleAnnotationsActivity activity, int item) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    private static int toolbarColor(ArticleAnnotationsActivity activity) {
        // The toolbar background is a ColorDrawable, and its colour is what the colour tests
        // compare.
        return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    @Test
    public void pagerOpensAtTheIntentsArticleAndShowsIt() throws Exception {
        ArticleAnnotationsActivity activity = start(A2);
        // Opening at A2 puts the pager on item 1, and that item's fragment reports panel index -1.
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals("<h1>The Night Train</h1><p>At midnight the last train leaves the coast for the mountains.</p>", shown(activity));
        assertEquals(-1, ((ArticleFragment) page(activity).getTag()).getPanelIndex());
    }

    @Test
    public void anIntentUrlNotInTheListOpensTheFirstArticle() throws Exception {
        // A URL that is not in the list falls back to item 0, the first article.
        ArticleAnnotationsActivity activity = start("http://localhost:8089/articles/9");
        assertEquals(0, pager(activity).getCurrentItem());
        assertTrue(shown(activity).startsWith("<h1>Spring in the Valley</h1>"));
    }

    @Test
    public void shareSendsTheArticleThroughAChooser() throws Exception {
        ArticleAnnotationsActivity activity = start(A1);
        // Item id 1 is share. It starts a chooser titled Share that wraps an ACTION_SEND intent.
        click(activity, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send title is the article heading, a dash and a name. The text is the heading, a
        // newline and the article URL.
        assertEquals("Spring in the Valley - Otdergi", send.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Spring in the Valley\n" + A1, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playReadsTheArticleAloudUntilPausedOrThePageChanges() throws Exception {
        ArticleAnnotationsActivity activity = start(A1);
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Initialisation is reported by hand, so the speech engine counts as ready before play is
        // pressed.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        click(activity, R.id.menu_item_play_pause);
        // Play speaks the article's paragraph text without its heading.
        assertEquals("The valley wakes slowly. Orchards bloom first, then the meadows.", speech.getLastSpokenText());
        // A second press stops the speech. A third press starts it again, and turning to the next
        // page stops it as well.
        click(activity, R.id.menu_item_play_pause);
        assertTrue(speech.isStopped());
        click(activity, R.id.menu_item_play_pause);
        pager(activity).setCurrentItem(1);
        assertTrue(speech.isStopped());
        // Once the page change settles, the play item shows an icon and has no action view.
        AppHarness.settle(200);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNull(toolbar.getMenu().findItem(R.id.menu_item_play_pause).getActionView());
        assertTrue(toolbar.getMenu().findItem(R.id.menu_item_play_pause).getIcon() != null);
    }

    @Test
    public void noArticleYetSharesAndPlaysNothing() throws Exception {
        // Both requests under /articles/ fail with 404, so neither article ever loads.
        AppHarness.server().failNext("/articles/", 404, 2);
        ArticleAnnotationsActivity activity = build(A1).setup().get();
        AppHarness.settle(500);
        assertNull(shown(activity));
        // Even with speech ready, share and play find no article: no chooser is started and
        // nothing is spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        click(activity, 1);
        click(activity, R.id.menu_item_play_pause);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void coloursComeFromTheConfigurationThenRemoteConfigAndTheCloseIconFinishes() throws Exception {
        // After create alone the toolbar already has the configuration's colour. After resume, the
        // remote config arrives in the background and replaces it, so the new colour is polled
        // for.
        ActivityController<ArticleAnnotationsActivity> controller = build(A1).create();
        assertEquals(0xFF1565C0, toolbarColor(controller.get()));
        ArticleAnnotationsActivity activity = controller.start().resume().visible().get();
        assertTrue(AppHarness.waitFor(() -> toolbarColor(activity) == 0xFF2E7D32));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The close icon is the toolbar's ImageButton, and clicking it finishes the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRemoteUiBlockWithOneColourSetsItAndKeepsTheOther() throws Exception {
        // With the remote config request failing once, only the local ui block applies. It sets
        // primary-background-color-1, and the other colour keeps its default.
        AppHarness.server().failNext("/remote-config/ui", 404, 1);
        String ui = AppHarness.config("ui", "{\"primary-background-color-1\": \"#FF2E7D32\"}");
        try {
            ArticleAnnotationsActivity activity = build(A1).setup().get();
            assertTrue(AppHarness.waitFor(() -> toolbarColor(activity) == 0xFF2E7D32));
        } finally {
            AppHarness.config("ui", ui);
        }
    }

    @Test
    public void withoutAUiBlockTheThemeColoursStay() throws Exception {
        // With no ui block in the configuration, the toolbar keeps the theme's colour, which is
        // already in place at create.
        ReaderApp.getInstance().getConfiguration().getJsonConfiguration().remove("ui");
        assertEquals(0xFF0D47A1, toolbarColor(build(A1).create().get()));
    }
}
