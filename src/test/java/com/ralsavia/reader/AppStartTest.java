package com.ralsavia.reader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralsavia.paperlitsp.presentation.view.activity.TabbedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationFromManifestStartsTheLauncher() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ReaderApp);
        assertSame(RuntimeEnvironment.getApplication(), ReaderApp.getInstance());
        assertNotNull(ReaderApp.getInstance().getApiClient());
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        assertNotNull(activity.getWindow().getDecorView());
    }
}
