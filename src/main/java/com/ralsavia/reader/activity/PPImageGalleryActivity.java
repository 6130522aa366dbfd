/*
 * Shows a gallery of images listed in a JSON document loaded from the intent's data URL.
 * ImageLoader fetches the document through a callback, which parses it into image strings for an
 * ImageGalleryAdapter; a load failure or a parse failure closes the activity. A configuration
 * change resizes the window to the display and refreshes the adapter.
 */
package com.ralsavia.reader.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Gallery;

import com.ralsavia.paperlitcore.R;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.tracking.Tracker;
import com.ralsavia.reader.util.ActivityTheme;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.loader.ContentLoadCallback;
import com.ralsavia.reader.util.loader.ImageLoader;
import com.ralsavia.reader.model.ImageGalleryAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class PPImageGalleryActivity extends Activity {

    Tracker tracker = ReaderApp.getInstance().getTracker();
    private Gallery gallery;
    private ImageGalleryAdapter adapter;
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_gallery);
        ActivityTheme.apply(this);
        gallery = findViewById(R.id.image_gallery);
        final List<String> images = new ArrayList<String>();

        url = getIntent().getData().toString();
        if (url.endsWith("json.html")) {
            url = url.replace("json.html", "content.json");
        }

        ImageLoader.getInstance().load(url, new ContentLoadCallback() {

            @Override
            public void onFileLoaded(String url, File json) {
                try {
                    String jsonString =
                            StringUtils.readFile(json.getAbsolutePath(), "UTF-8");
                    // The document must be a top-level array whose first object holds a media
                    // array; each media entry adds its image string, in order.
                    JSONArray jsonItems =
                            (JSONArray) new JSONTokener(jsonString).nextValue();
                    JSONArray media =
                            jsonItems.getJSONObject(0).getJSONArray("media");

                    for (int j = 0; j < media.length(); j++) {
                        images.add(media.getJSONObject(j).getString("image"));
                    }

                    // adapter stays null until this point, which is why onConfigurationChanged
                    // checks it.
                    adapter = new ImageGalleryAdapter(PPImageGalleryActivity.this, images);
                    gallery.setAdapter(adapter);
                } catch (JSONException e) {
                    Log.e("Ralsavia", "PPImageGalleryActivity.onCreate", e);
                    finish();
                }
            }

            @Override
            public void onLoadFailed(String url, Exception e) {
                Log.e("Ralsavia", "PPImageGalleryActivity.onCreate", e);
                finish();
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReaderApp.onActivityResumed(this);
        // Reports the possibly rewritten URL, not the original intent data.
        tracker.trackView("gallery", url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ReaderApp.onActivityPaused(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        // The window is stretched to the new display size and the adapter is notified so its items
        // are laid out again.
        getWindow().setLayout(width, height);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
