/*
 * Static helpers shared by the Robolectric tests. server() hands out the content server, which
 * records requests and can fail the next ones. waitFor and settle repeatedly idle the main looper
 * so that work posted back from background threads gets run while the test waits. config edits the
 * live app configuration in place and returns the old value for restoring. texts, find and
 * screenshot inspect or render a view tree.
 */
package com.ralsavia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.stub.server.ContentServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Drives the app as the Android host would: the content server stand-in, the main looper, the screen. */
public final class AppHarness {

    private AppHarness() {
    }

    public static ContentServer server() throws Exception {
        return ContentServer.start();
    }

    /** Hands the service's binder to bindService calls, as the Android host would. */
    public static void bindService(Class<? extends Service> type) {
        // Robolectric.setupService creates the service and runs its creation. Its onBind result is
        // registered for the component name, so later bindService calls receive it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), type), Robolectric.setupService(type).onBind(null));
    }

    /** Runs the main looper while background work goes on, until the condition holds (or 10 s pass). */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 000 ms of wall-clock time. The condition is checked after each looper
        // idle, and the 20 ms sleep between checks gives background threads time to progress.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        // Returns false on timeout, and most callers assert on that value.
        return false;
    }

    /** Runs the main looper for the given time, letting background work finish. */
    public static void settle(long millis) throws Exception {
        // The deadline is fixed before polling starts, so the condition turns true only once the
        // time has passed. A settle of more than 10 000 ms still stops at waitFor's limit.
        final long end = System.currentTimeMillis() + millis;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    /** Sets (removes, when null) a value of the app's configuration as another config.json would; gives the one before. */
    public static String config(String key, String value) throws Exception {
        // AppConfig keeps its values in the private field values, which is read by reflection. The
        // change lands in the live object, so later reads see it at once.
        Field field = AppConfig.class.getDeclaredField("values");
        field.setAccessible(true);
        JSONObject values = (JSONObject) field.get(AppConfig.getInstance());
        // optString with a null fallback gives null for a missing key. Because org.json's put with
        // a null value removes the key, passing this result back restores a key that was absent.
        String before = values.optString(key, null);
        values.put(key, value);
        return before;
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible is skipped together with its whole subtree, and empty texts
        // are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The views of the type in the tree under the view, in layout order. */
    public static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The view is checked before its children, so a match is listed before any matches nested
        // inside it.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** Lays the activity's window out at phone size and saves it as target/screens/<name>.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Exact measure specs force the 720 by 1280 size whatever the window reported.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the test run's working directory, and missing folders are
        // created.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // The stream is closed even when compress throws.
            out.close();
        }
        return file;
    }
}
