/*
 * Binds a list of image URLs to gallery views. getView prepares a recycled or new ImageView, tags
 * it with its URL and starts a load through ImageLoader. The loader's callback decodes the file on
 * its own thread and posts the bitmap to the UI thread. The view factory and the decoder are
 * shared with LocalGalleryAdapter, and subclasses react to each finished load through
 * onImageLoaded.
 */
package com.ralsavia.reader.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ralsavia.reader.util.loader.ContentLoadCallback;
import com.ralsavia.reader.util.loader.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * Shows the images at the given URLs, one per gallery position, each loaded through ImageLoader
 * and scaled down to the screen.
 */
public class ImageGalleryAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<String> urls;

    public ImageGalleryAdapter(Activity activity, List<String> urls) {
        this.activity = activity;
        // The given list is kept as it is, not copied, so later changes to it change what the
        // adapter shows.
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list order does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : newImageView(activity);
        String url = urls.get(position);
        // The tag tells a late image whether the recycled view still shows its URL.
        view.setTag(url);
        // Clearing first keeps a recycled view from showing the previous position's image while
        // the new one loads.
        view.setImageBitmap(null);
        loadImage(url, view);
        return view;
    }

    /**
     * Called on the UI thread after each image has loaded or failed.
     */
    protected void onImageLoaded() {
    }

    private void loadImage(final String url, final ImageView view) {
        ImageLoader.getInstance().load(url, new ContentLoadCallback() {
            @Override
            public void onFileLoaded(String loadedUrl, File file) {
                final Bitmap bitmap = decode(file, activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A view that has since been moved to another URL ignores this bitmap, but
                        // the hook still runs. A null bitmap from a file that is no image clears
                        // the view.
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                        onImageLoaded();
                    }
                });
            }

            @Override
            public void onLoadFailed(String failedUrl, Exception e) {
                // A failure leaves the view blank and still fires the hook, so subclasses count
                // the image as finished.
                Log.w("Ralsavia", "ImageGalleryAdapter - unable to load " + failedUrl, e);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onImageLoaded();
                    }
                });
            }
        });
    }

    static ImageView newImageView(Activity activity) {
        ImageView view = new ImageView(activity);
        // FIT_CENTER keeps the image's aspect ratio inside a view that fills the gallery in both
        // directions.
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Decodes the file halving its size until it fits the longer screen side; null when the file
     * is no image.
     */
    static Bitmap decode(File file, Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        // For example, a 4000×3000 image on a 1080×1920 screen: 4000/2 = 2000 ≥ 1920 gives a
        // sample size of 2, then 4000/4 = 1000 stops the loop, so the image decodes at 2000×1500.
        // The maxSize check keeps a zero screen size from doubling without end.
        while (maxSize > 0 && Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // For a file that can't be decoded, the bounds stay negative, the loop never runs, and
        // this decode returns null.
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
