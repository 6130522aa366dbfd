/*
 * Turns repository gallery items into the URLs the base image adapter takes and ties a progress
 * bar to their loading. The base adapter's onImageLoaded hook hides the bar, and because that hook
 * also runs after a failed load, a broken image hides the bar too.
 */
package com.ralsavia.reader.model;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the images of a loaded gallery and hides the progress bar once the first image is there.
 */
public class GalleryAdapter extends ImageGalleryAdapter {

    private final ProgressBar progressBar;

    public GalleryAdapter(Activity activity, ProgressBar progressBar, ArrayList<GalleryRepository.GalleryItem> items) {
        // urlsOf is static because it must run before super returns. The items list must not be
        // null.
        super(activity, urlsOf(items));
        this.progressBar = progressBar;
        // An empty gallery has no image to wait for.
        if (items.isEmpty() && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onImageLoaded() {
        // Runs for every image, and hiding a bar that is already hidden changes nothing.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private static List<String> urlsOf(ArrayList<GalleryRepository.GalleryItem> items) {
        List<String> urls = new ArrayList<String>();
        for (GalleryRepository.GalleryItem item : items) {
            urls.add(item.getUrl());
        }
        return urls;
    }
}
