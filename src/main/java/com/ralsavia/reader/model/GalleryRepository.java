/*
 * Caches the most recently loaded gallery as three parallel lists (image items, titles and
 * descriptions) under one key, which is either the post URL or "publicationId/galleryId". A
 * request for the cached key is answered at once. Otherwise a gallery id is first resolved to a
 * post URL through the app's ContentLoader, the post file is fetched through ImageLoader, and
 * setGallery parses it and swaps in new lists. A failed load leaves the previous gallery in place.
 */
package com.ralsavia.reader.model;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.loader.ContentLoadCallback;
import com.ralsavia.reader.util.loader.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Loads native galleries and keeps the last one loaded: its items with their titles and
 * descriptions. A gallery is a post document, {"post": {"attachments": [{"title", "description",
 * "url", "images": {"<size>": {"url", "width"}}}]}}, fetched through ImageLoader either from its
 * own URL or from the URL the content server gives for a gallery id.
 */
public class GalleryRepository {

    private static GalleryRepository instance;

    /**
     * Null until a gallery has loaded, so the first request always fetches.
     */
    private String loadedKey;
    /**
     * Index i of items, titles and descriptions describes the same attachment, and setGallery
     * replaces all three together.
     */
    private ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
    private List<String> titles = new ArrayList<String>();
    private List<String> descriptions = new ArrayList<String>();

    public static synchronized GalleryRepository getInstance() {
        if (instance == null) {
            instance = new GalleryRepository();
        }
        return instance;
    }

    /**
     * Returns the items when this gallery is the one already loaded, once the callback has heard
     * onLoaded(url). Otherwise it starts loading and returns null; the callback then hears
     * onLoaded(url) or onError.
     */
    public synchronized ArrayList<GalleryItem> loadPostGallery(String url, ContentLoadCallback callback, int width) {
        // url must not be null. On a hit the callback runs synchronously on the caller's thread,
        // before the items are returned.
        if (url.equals(loadedKey)) {
            callback.onLoaded(url);
            return items;
        }
        // For a post gallery the URL is both the cache key and the fetch address, and there is no
        // gallery title.
        loadPost(url, url, null, callback, width);
        return null;
    }

    /**
     * Like loadPostGallery, for the gallery the content server knows by this id (a loaded one
     * gives onLoaded its "publicationId/galleryId" key).
     */
    public synchronized ArrayList<GalleryItem> loadGallery(String publicationId, final String galleryId,
            final ContentLoadCallback callback, final int width) {
        // For example, publication "p1" and gallery "g7" give the key "p1/g7".
        final String key = publicationId + "/" + galleryId;
        if (key.equals(loadedKey)) {
            callback.onLoaded(key);
            return items;
        }
        ContentLoader loader = ReaderApp.getInstance().getApiClient();
        loader.loadGallery(galleryId, new ContentLoader.GalleryCallback() {
            @Override
            public void onGalleryLoaded(String url, String title) {
                // A null URL from the content server means the id is unknown, and it is reported
                // as an IOException.
                if (url == null) {
                    callback.onError(new IOException("No gallery for id " + galleryId));
                } else {
                    // The result is cached under the composite key, but onLoaded then reports the
                    // resolved post URL rather than the key.
                    loadPost(key, url, title, callback, width);
                }
            }
        });
        return null;
    }

    public synchronized ArrayList<GalleryItem> getItems() {
        return items;
    }

    public synchronized List<String> getTitles() {
        return titles;
    }

    public synchronized List<String> getDescriptions() {
        return descriptions;
    }

    /**
     * The file callback runs later and takes the instance's lock only inside setGallery, so when
     * two loads overlap, the last one to succeed becomes the cached gallery.
     */
    private void loadPost(final String key, final String url, final String galleryTitle,
            final ContentLoadCallback callback, final int width) {
        ImageLoader.getInstance().load(url, new ContentLoadCallback() {
            @Override
            public void onFileLoaded(String loadedUrl, File file) {
                try {
                    // Read failures and malformed documents both go to onError, and onLoaded is
                    // then skipped.
                    String json = StringUtils.readString(new FileInputStream(file), "UTF-8");
                    setGallery(key, new JSONObject(json), galleryTitle, width);
                } catch (IOException | JSONException e) {
                    callback.onError(e);
                    return;
                }
                callback.onLoaded(url);
            }

            @Override
            public void onLoadFailed(String failedUrl, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * An attachment without a title takes the gallery's title.
     */
    private synchronized void setGallery(String key, JSONObject document, String galleryTitle, int width)
            throws JSONException {
        // A post without an attachments array throws here, before any field is touched, so the old
        // gallery survives.
        JSONArray attachments = document.getJSONObject("post").getJSONArray("attachments");
        ArrayList<GalleryItem> newItems = new ArrayList<GalleryItem>();
        List<String> newTitles = new ArrayList<String>();
        List<String> newDescriptions = new ArrayList<String>();
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attachment = attachments.getJSONObject(i);
            // A missing title or description becomes empty text, which keeps the three lists the
            // same length.
            String title = attachment.optString("title", "");
            if (title.isEmpty() && galleryTitle != null) {
                title = galleryTitle;
            }
            String description = attachment.optString("description", "");
            newItems.add(new GalleryItem(imageUrl(attachment, width)));
            newTitles.add(title);
            newDescriptions.add(description);
        }
        // New lists are swapped in rather than cleared, so lists that the getters handed out
        // earlier keep the previous gallery's content.
        items = newItems;
        titles = newTitles;
        descriptions = newDescriptions;
        loadedKey = key;
    }

    /**
     * The smallest image at least as wide as width, else the widest one, else the attachment's
     * own URL. For example, widths 150, 1024 and 2048 with width 1920 give the 2048 image.
     */
    private static String imageUrl(JSONObject attachment, int width) throws JSONException {
        String url = attachment.optString("url", null);
        JSONObject images = attachment.optJSONObject("images");
        if (images == null) {
            return url;
        }
        String fitting = null;
        int fittingWidth = Integer.MAX_VALUE;
        String widest = null;
        int widestWidth = -1;
        Iterator<String> sizes = images.keys();
        while (sizes.hasNext()) {
            // Every size entry must be an object, or getJSONObject throws and the whole gallery
            // fails.
            JSONObject image = images.getJSONObject(sizes.next());
            String imageUrl = image.optString("url", null);
            int imageWidth = image.optInt("width", 0);
            // An image with no url is skipped, and a missing width counts as 0.
            if (imageUrl == null) {
                continue;
            }
            // The strict comparisons keep the first image met among equal widths. A requested
            // width of 0 lets every image fit, so the narrowest one wins.
            if (imageWidth >= width && imageWidth < fittingWidth) {
                fitting = imageUrl;
                fittingWidth = imageWidth;
            }
            if (imageWidth > widestWidth) {
                widest = imageUrl;
                widestWidth = imageWidth;
            }
        }
        if (fitting != null) {
            return fitting;
        }
        return widest != null ? widest : url;
    }

    /**
     * One image of a gallery.
     */
    public static class GalleryItem {

        private final String url;

        GalleryItem(String url) {
            this.url = url;
        }

        String getUrl() {
            return url;
        }
    }
}
