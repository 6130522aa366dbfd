package com.ralsavia.reader.model;

import android.graphics.Bitmap;

/**
 * Loads gallery data and page images asynchronously.
 */
public interface ContentLoader {

    void loadGallery(String galleryId, GalleryCallback callback);

    void loadPageImage(String issueId, String publicationId, int pageNumber, PageImageCallback callback);

    /**
     * The API client answers each request through its callback and keeps no loading state.
     */
    default boolean isLoading() {
        return false;
    }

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
