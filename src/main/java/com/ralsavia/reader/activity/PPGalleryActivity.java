/*
 * Shows a swipeable image gallery with a title and description for the selected image. onCreate
 * reads the intent data URL to choose between a publication/issue gallery and a post gallery,
 * applies an optional background color, then tries images already expanded on disk for the current
 * issue and only otherwise asks GalleryRepository to fetch them. Local loads take titles and
 * descriptions from a gallery.json beside the images; remote loads take them from the repository
 * when GalleryLoadCallback reports completion. The selection listener records the selected
 * position, and onConfigurationChanged reads it to restore the selection.
 */
package com.ralsavia.reader.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsavia.paperlitcore.R;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.tracking.Tracker;
import com.ralsavia.reader.util.ActivityTheme;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.loader.ContentLoadCallback;
import com.ralsavia.reader.util.loader.ImageLoader;
import com.ralsavia.reader.model.GalleryAdapter;
import com.ralsavia.reader.model.GalleryRepository;
import com.ralsavia.reader.model.LocalGalleryAdapter;
import com.ralsavia.reader.model.issue.PPIssue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPGalleryActivity extends Activity {

    Gallery gallery;
    Tracker tracker = ReaderApp.getInstance().getTracker();
    /**
     * Stays null until the repository returns items or the load callback fills it from the
     * repository.
     */
    ArrayList<GalleryRepository.GalleryItem> items = null;
    private TextView titleView;
    private TextView descriptionView;
    private String issueUrl;
    /**
     * titles and descriptions are indexed by gallery position and are replaced wholesale when a
     * remote load completes.
     */
    private List<String> titles = new ArrayList<String>();
    private List<String> descriptions = new ArrayList<String>();
    private int selectedIndex = 0;
    private final AdapterView.OnItemSelectedListener itemSelectedListener =
            new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parentView,
                                           View view,
                                           int position,
                                           long id) {
                    // The texts change only when the position exists in both lists, so a gallery
                    // without metadata keeps its labels; the index is recorded either way.
                    if (position < titles.size() && (position < descriptions.size())) {
                        titleView.setText(titles.get(position));
                        descriptionView.setText(descriptions.get(position));
                    }
                    selectedIndex = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                    titleView.setText("");
                    descriptionView.setText("");
                }

            };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTheme.apply(this);
        setContentView(R.layout.native_gallery);

        try {
            // postGalleryColorAlpha starts out as the alpha channel and, after the Color.argb call
            // below, holds the packed ARGB color used for both backgrounds.
            int postGalleryColorAlpha = 0, postGalleryColorRed = 0, postGalleryColorGreen =
                    0, postGalleryColorBlue = 0;
            boolean postGallery = false;
            final ProgressBar progressBar =
                    findViewById(R.id.native_gallery_progress_bar);
            progressBar.setVisibility(View.VISIBLE);

            issueUrl = getIntent().getData().toString();
            String localUrl = getIntent().getExtras().getString("original_url");
            String publicationId = StringUtils.getUrlParameter(issueUrl, "publicationId");
            String galleryId = StringUtils.getUrlParameter(issueUrl, "issueId");
            // Both publicationId and issueId select a regular gallery; otherwise a URL naming
            // pubsgallery-post.php marks a post gallery.
            if ((publicationId != null) && (galleryId != null)) {
                postGallery = false;
            } else if (issueUrl.contains("pubsgallery-post.php")) {
                postGallery = true;
            } else {
                finish();
            }

            String colorCode = StringUtils.getUrlParameter(issueUrl, "backgroundcolor");
            if (colorCode != null && colorCode.length() > 0) {
                // Expects at least six hex digits in RRGGBB order: FF8000 gives red 255, green
                // 128, blue 0 and alpha 255. Without the parameter all four stay 0, so the color
                // is fully transparent.
                postGalleryColorRed = Integer.parseInt(colorCode.substring(0, 2), 16);
                postGalleryColorGreen = Integer.parseInt(colorCode.substring(2, 4), 16);
                postGalleryColorBlue = Integer.parseInt(colorCode.substring(4, 6), 16);
                postGalleryColorAlpha = 255;
            }
            postGalleryColorAlpha =
                    Color.argb(postGalleryColorAlpha,
                            postGalleryColorRed,
                            postGalleryColorGreen,
                            postGalleryColorBlue);

            gallery = findViewById(R.id.native_gallery_gallery);
            titleView = findViewById(R.id.native_gallery_title);
            descriptionView = findViewById(R.id.native_gallery_description);
            gallery.setBackgroundColor(postGalleryColorAlpha);
            gallery.setOnItemSelectedListener(itemSelectedListener);
            findViewById(R.id.native_gallery_layout).setBackgroundColor(postGalleryColorAlpha);

            Display display = getWindowManager().getDefaultDisplay();
            // The larger display dimension is used, so the requested image width is the same in
            // portrait and landscape, for example 1920 on a 1080x1920 screen.
            int width = 0;
            if (display.getWidth() > display.getHeight()) {
                width = display.getWidth();
            } else {
                width = display.getHeight();
            }

            // When a local gallery is found, it has already set the adapter and hidden the
            // progress bar.
            if (!loadLocalGallery(localUrl)) {

                if (postGallery) {
                    items =
                            GalleryRepository.getInstance().loadPostGallery(issueUrl,
                                    new GalleryLoadCallback(),
                                    width);
                } else {
                    items =
                            GalleryRepository.getInstance().loadGallery(publicationId,
                                    galleryId,
                                    new GalleryLoadCallback(),
                                    width);
                }

                // A non-null return is shown at once; the adapter is rebuilt when
                // GalleryLoadCallback.onLoaded runs.
                if (items != null) {
                    setGalleryAdapter(new GalleryAdapter(this, progressBar, items));
                }
            }

        } catch (Exception e) {
            // Any failure during setup, such as missing intent data or extras or an unparsable
            // color, shows the offline loading error and closes the activity.
            Log.e("Ralsavia", "PPGalleryActivity.onCreate - ", e);
            StringUtils.showToast(R.string.reader_loadingErrorWhileOffline, Toast.LENGTH_LONG);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReaderApp.onActivityResumed(this);
        tracker.trackIssueView(ReaderApp.getInstance().getCurrentIssue(), "gallery", issueUrl, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ReaderApp.onActivityPaused(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (gallery != null) {
            // Reapplies the last position recorded by the selection listener.
            gallery.setSelection(selectedIndex);
        }
    }

    /**
     * Returns true only when the current issue's expanded article folder has a res directory. Any
     * exception, for example when there is no current issue, yields false, and onCreate then falls
     * back to the repository.
     */
    private boolean loadLocalGallery(String localUrl) {
        try {
            PPIssue issue = ReaderApp.getInstance().getCurrentIssue();
            String articleUrl = issue.resolveArticleUrl(localUrl);
            String expandedPath = ImageLoader.getInstance().getExpandedPath(issue, articleUrl);

            String resFolder = expandedPath + "/res";
            File resFiles = new File(resFolder);
            if (resFiles.exists() && resFiles.isDirectory()) {
                List<File> files = Arrays.asList(resFiles.listFiles());
                files = applyAttachmentMetadata(expandedPath + "/gallery.json", files);
                setGalleryAdapter(new LocalGalleryAdapter(this, files));
                findViewById(R.id.native_gallery_progress_bar).setVisibility(View.GONE);
                return true;
            }
        } catch (Exception e) {
            // no usable local gallery
        }
        return false;
    }

    /**
     * Reorders files into the order of post.attachments in the JSON and appends each attachment's
     * title and description in that same order. For ids a then b and files [x_b.jpg, x_a.jpg], i=0
     * swaps positions 0 and 1, giving [x_a.jpg, x_b.jpg], and i=1 swaps position 1 with itself. A
     * JSON error keeps the files and any metadata already added.
     */
    private List<File> applyAttachmentMetadata(String jsonPath, List<File> files) {
        try {
            String jsonData = StringUtils.readText(jsonPath);
            JSONObject obj = new JSONObject(jsonData);
            JSONArray attachments = obj.getJSONObject("post").getJSONArray("attachments");
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject attachment = attachments.getJSONObject(i);
                String description = attachment.getString("description");
                String title = attachment.getString("title");
                String id = attachment.getString("id");

                // If no file name contains the id, the index is files.size(), and the resulting
                // exception leaves this method, so loadLocalGallery returns false.
                Collections.swap(files, i, findFileIndex(id, files));

                descriptions.add(description);
                titles.add(title);
            }
        } catch (JSONException e) {
            //skip metadata
        }
        return files;
    }

    /**
     * Returns the first index whose file name contains id, or files.size() when none does.
     */
    private int findFileIndex(String id, List<File> files) {
        int index = 0;
        for (index = 0; index < files.size() && !files.get(index).getName().contains(id); index++) ;
        return index;
    }

    private void setGalleryAdapter(BaseAdapter adapter) {
        gallery.setAdapter(adapter);
    }

    /**
     * An error shows the loading error and finishes, as in onCreate. A completed load replaces
     * items, titles and descriptions from the repository and rebuilds the adapter.
     */
    private class GalleryLoadCallback extends ContentLoadCallback {
        @Override
        public void onError(Exception e) {
            // Both handlers post to the UI thread because they close the activity or touch views.
            ReaderApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StringUtils.showToast(R.string.reader_loadingErrorWhileOffline, Toast.LENGTH_LONG);
                    finish();
                }
            });
        }

        @Override
        public void onLoaded(String url) {
            ReaderApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GalleryRepository repository = GalleryRepository.getInstance();
                    // items, titles and descriptions are replaced together so that positions in
                    // the new adapter match the label lists.
                    items = repository.getItems();
                    titles = repository.getTitles();
                    descriptions = repository.getDescriptions();
                    final ProgressBar progressBar =
                            findViewById(R.id.native_gallery_progress_bar);
                    setGalleryAdapter(new GalleryAdapter(PPGalleryActivity.this, progressBar, items));
                }
            });
        }
    }

}
