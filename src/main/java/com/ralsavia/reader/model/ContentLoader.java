/*
 * Declares asynchronous loading of galleries and page images, each reporting through its own
 * callback interface rather than by a return value.
 */
package com.ralsavia.reader.model;

import android.graphics.Bitmap;

/**
 * Loads gallery data and page images asynchronously.
 */
public interface ContentLoader {

    /**
     * Only the gallery's post URL and title come back; GalleryRepository then fetches the post
     * itself.
     */
    void loadGallery(String galleryId, GalleryCallback callback);

    void loadPageImage(String issueId, String publicationId, int pageNumber, PageImageCallback callback);

    /**
     * True while a page image is being loaded.
     */
    boolean isLoading();

    interface GalleryCallback {

        /**
         * Both values are null when the gallery could not be loaded.
         */
        void onGalleryLoaded(String url, String title);
    }

    interface PageImageCallback {

        void onImageLoaded(Bitmap bitmap);

        void onImageError();
    }
}
