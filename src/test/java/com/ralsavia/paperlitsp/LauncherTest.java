/*
 * Launches TabbedActivity at the sw600dp qualifier and waits until the three issues of the main
 * publication are on screen. It checks that the application is a ReaderApp, that the action bar
 * shows the publication title, and that launching makes exactly one issues request. The server's
 * record is cleared first so that count covers this launch only.
 */
package com.ralsavia.paperlitsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ralsavia.paperlitsp.presentation.view.activity.TabbedActivity;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class LauncherTest {

    @Test
    public void launcherShowsTheMainPublicationsIssues() throws Exception {
        AppHarness.server().clearReceived();
        assertTrue(RuntimeEnvironment.getApplication() instanceof ReaderApp);
        final AppCompatActivity activity = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        final View screen = activity.getWindow().getDecorView();
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls because the issues arrive asynchronously after setup.
                return AppHarness.texts(screen).contains("December 2026");
            }
        }));
        List<String> texts = AppHarness.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("October 2026", "November 2026", "December 2026")));
        assertEquals("Otdergi Monthly", activity.getSupportActionBar().getTitle());
        assertEquals(1, AppHarness.server().received("/projects/100/publications/200/issues").size());
    }
}
