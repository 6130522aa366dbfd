/*
 * Opens one app screen under Robolectric from the command line and reports what it shows. The
 * start method brings up the content server and binds SocialService before the activity exists. It
 * then builds the intent from the activity, data and extras properties and drives the activity
 * through setup. Settling, text collection and the screenshot are left to AppHarness.
 */
package com.ralsavia.testing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.ralsavia.paperlitsp.presentation.view.activity.TabbedActivity;
import com.ralsavia.reader.service.SocialService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README start command: `mvn -B test -Dtest=StartApp [-Dactivity=<class>] [-Ddata=<uri>] [-Dextras=k=v,k=v]`
 * (a value with `|` is a string array: `k=a|b`).
 * Starts the content server stand-in and the app from its manifest, then the launcher or the given activity the way
 * `am start` would, runs the main looper until the screen settles, prints the texts on screen and saves
 * target/screens/<activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness.server();
        AppHarness.bindService(SocialService.class);
        String name = System.getProperty("activity", TabbedActivity.class.getName());
        Intent intent = new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName(RuntimeEnvironment.getApplication(), name));
        if (System.getProperty("data") != null) {
            intent.setData(Uri.parse(System.getProperty("data")));
        }
        String extras = System.getProperty("extras", "");
        // An empty property must give no pairs: splitting an empty string yields one empty
        // element, and with no '=' in it the substring below would throw.
        for (String pair : extras.isEmpty() ? new String[0] : extras.split(",")) {
            // The pair is cut at its first '=', so a value may hold '=' itself: "q=a=b" gives key
            // q and value a=b. A pair with no '=' throws.
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            // "ids=a|b" becomes the String[] {a, b}. Any other value stays a String and is never
            // turned into a number or boolean.
            if (value.contains("|")) {
                intent.putExtra(key, value.split("\\|"));
            } else {
                intent.putExtra(key, value);
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup takes the activity through create, start, postCreate, resume and visible before
        // the screen is read.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHarness.settle(3000);
        for (String text : AppHarness.texts(activity.getWindow().getDecorView())) {
            System.out.println("screen: " + text);
        }
        System.out.println("saved " + AppHarness.screenshot(activity, type.getSimpleName()));
    }
}
