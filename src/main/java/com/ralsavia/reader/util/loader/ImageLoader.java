package com.ralsavia.reader.util.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.issue.PPIssue;
import com.ralsavia.reader.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads files, pages and images into the app's cache and finds them there. Downloads run on the
 * background executor and their callbacks on the main thread.
 */
public class ImageLoader {

    private static final String TAG = "Ralsavia";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private static ImageLoader instance;

    private final File cacheDir;
    private final File tempDir;
    private final File issuesDir;
    private final Map<String, Object> locks = new HashMap<String, Object>();

    private ImageLoader(File cacheRoot, File filesRoot) {
        this.cacheDir = new File(cacheRoot, "content");
        this.tempDir = new File(cacheRoot, "tmp");
        this.issuesDir = new File(filesRoot, "issues");
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            ReaderApp app = ReaderApp.getInstance();
            instance = new ImageLoader(app.getCacheDir(), app.getFilesDir());
        }
        return instance;
    }

    // ---- asynchronous loads ----

    /**
     * Loads the URL into the cache. A cached copy younger than aging seconds is used as it is;
     * an older one is downloaded again, and still used when the download fails.
     */
    public void loadUrl(String url, int aging, ContentLoadCallback callback) {
        fetchInBackground(url, url, aging, callback);
    }

    /**
     * Loads the file at path (a URL, relative ones resolved) into the cache under key; a cached
     * copy is reused.
     */
    public void loadFile(String key, String path, ContentLoadCallback callback) {
        fetchInBackground(path, key, Integer.MAX_VALUE, callback);
    }

    /**
     * Gives the cached file of name to onFileLoaded, downloading it first when name is a URL and
     * nothing is cached yet.
     */
    public void loadFile(final String name, final ContentLoadCallback callback) {
        background(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = getFile(name, true);
                    if (!file.exists()) {
                        if (!isUrl(name)) {
                            throw new FileNotFoundException(name);
                        }
                        fetch(name, file, Integer.MAX_VALUE);
                    }
                    final File result = file;
                    main(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFileLoaded(name, result);
                        }
                    });
                } catch (final IOException e) {
                    main(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the image of a page through the configured page image URL; onLoaded gets the file URL
     * of the cached page.
     */
    public void loadPage(final String publicationId, final String issueId, final String itemId,
            final int pageNumber, final int width, final int height, final ContentLoadCallback callback) {
        background(new Runnable() {
            @Override
            public void run() {
                String template = ReaderApp.getInstance().getConfiguration().getPageImageUrl();
                try {
                    if (TextUtils.isEmpty(template)) {
                        throw new IOException("No page image url configured");
                    }
                    String url = template;
                    url = StringUtils.replacePlaceholder(url, "{publicationId}", publicationId, true);
                    url = StringUtils.replacePlaceholder(url, "{issueId}", issueId, true);
                    url = StringUtils.replacePlaceholder(url, "{itemId}", itemId, true);
                    url = StringUtils.replacePlaceholder(url, "{pageNumber}", String.valueOf(pageNumber), true);
                    url = StringUtils.replacePlaceholder(url, "{width}", String.valueOf(width), true);
                    url = StringUtils.replacePlaceholder(url, "{height}", String.valueOf(height), true);
                    url = StringUtils.replacePlaceholder(url, "{size}", "large", false);
                    File file = fetch(url, getFile(url, true), Integer.MAX_VALUE);
                    loaded(callback, Uri.fromFile(file).toString(), file);
                } catch (IOException e) {
                    failed(callback, publicationId + "/" + issueId + "/" + pageNumber, e);
                }
            }
        });
    }

    /**
     * Downloads the URL into the cache (the cached copy when offline) and gives the file to
     * onFileLoaded and, when it is an image, the bitmap to onContentLoaded.
     */
    public void load(final String url, final ContentLoadCallback callback) {
        background(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = fetch(url, getFile(url, true), 0);
                    final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    main(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFileLoaded(url, file);
                            if (bitmap != null) {
                                callback.onContentLoaded(url, bitmap);
                            }
                        }
                    });
                } catch (final IOException e) {
                    main(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoadFailed(url, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Downloads the URL into the cache unless it is there already; the callback may be null.
     */
    public void prefetch(String url, ContentLoadCallback callback) {
        fetchInBackground(url, url, Integer.MAX_VALUE, callback);
    }

    // ---- synchronous access ----

    /**
     * Loads an image on the calling thread, which must not be the main thread. With useCache a
     * cached copy is used; with store the download is kept in the cache. Null when the data is
     * not an image.
     */
    public Bitmap loadBitmap(String url, boolean useCache, boolean store) throws IOException {
        File cached = getFile(url, true);
        if (useCache && cached.exists()) {
            return BitmapFactory.decodeFile(cached.getAbsolutePath());
        }
        if (store) {
            return BitmapFactory.decodeFile(fetch(url, cached, 0).getAbsolutePath());
        }
        URLConnection connection = open(url);
        InputStream in = connection.getInputStream();
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Encoded credentials are not decoded by this app.
     */
    public InputStream decrypt(InputStream key, InputStream data) throws IOException {
        throw new IOException("encoded credentials are not supported");
    }

    /**
     * The file of a name or URL; with createDirs its directory is created. A URL is cached under
     * its hash; a plain name, such as an issue's file name, sits in the issue directory of that
     * name, where deleting the issue reaches it.
     */
    public File getFile(String name, boolean createDirs) throws IOException {
        File file = isPlain(name) ? new File(new File(issuesDir, safeName(name)), safeName(name))
                : new File(cacheDir, cacheName(name));
        if (createDirs) {
            ensureDir(file.getParentFile());
        }
        return file;
    }

    /**
     * The cached file of name if it is younger than aging seconds, else null. With acceptPartial
     * an unfinished download counts too.
     */
    public File findFile(String name, int aging, boolean acceptPartial, boolean createDirs) throws IOException {
        File file = getFile(name, createDirs);
        if (file.exists()) {
            return isFresh(file, aging) ? file : null;
        }
        if (acceptPartial) {
            File partial = new File(tempDir, cacheName(name) + ".tmp");
            if (partial.exists()) {
                return partial;
            }
        }
        return null;
    }

    /**
     * The file an unfinished download of name is written to.
     */
    public File getTempFile(String name) throws IOException {
        ensureDir(tempDir);
        return new File(tempDir, cacheName(name) + ".tmp");
    }

    /**
     * The real file of an issue part path, relative to the issues directory unless absolute.
     */
    public File findPartFile(String path) throws IOException {
        if (path == null) {
            throw new FileNotFoundException("No part path");
        }
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(issuesDir, path);
        }
        return file.getCanonicalFile();
    }

    /**
     * The directory of the issue's downloaded file, named after that file.
     */
    public String getIssueDir(PPIssue issue) {
        return new File(issuesDir, safeName(issue.getDefaultFileName())).getAbsolutePath();
    }

    /**
     * The folder an article package of the issue is expanded into, named after the last segment
     * of its URL without extension.
     */
    public String getExpandedPath(PPIssue issue, String articleUrl) {
        String issueDir = getIssueDir(issue);
        if (TextUtils.isEmpty(articleUrl)) {
            return issueDir;
        }
        String segment = Uri.parse(articleUrl).getLastPathSegment();
        if (TextUtils.isEmpty(segment)) {
            return issueDir;
        }
        int dot = segment.lastIndexOf('.');
        if (dot > 0) {
            segment = segment.substring(0, dot);
        }
        return new File(issueDir, safeName(segment)).getAbsolutePath();
    }

    // ---- internals ----

    /**
     * Fetches the URL into the cache file of key and tells the callback, when there is one.
     */
    private void fetchInBackground(final String url, final String key, final int aging,
            final ContentLoadCallback callback) {
        background(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = fetch(url, getFile(key, true), aging);
                    if (callback != null) {
                        loaded(callback, url, file);
                    }
                } catch (IOException e) {
                    if (callback != null) {
                        failed(callback, url, e);
                    }
                }
            }
        });
    }

    /**
     * Downloads the URL into the target on the calling thread unless a copy younger than aging
     * seconds is there. One download per target at a time; a second load of the same file waits
     * for the first.
     */
    public File fetch(String url, File target, int aging) throws IOException {
        synchronized (lockFor(target)) {
            if (target.exists() && isFresh(target, aging)) {
                return target;
            }
            try {
                download(url, target);
                return target;
            } catch (IOException e) {
                if (target.exists()) {
                    return target;
                }
                throw e;
            }
        }
    }

    private synchronized Object lockFor(File target) {
        String path = target.getAbsolutePath();
        Object lock = locks.get(path);
        if (lock == null) {
            lock = new Object();
            locks.put(path, lock);
        }
        return lock;
    }

    private void download(String url, File target) throws IOException {
        ensureDir(target.getParentFile());
        File temp = getTempFile(target.getName());
        URLConnection connection = open(url);
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code >= 400) {
                    throw new IOException("Error: " + code + ": " + http.getResponseMessage());
                }
            }
            StringUtils.writeStream(connection.getInputStream(), temp.getAbsolutePath());
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("Unable to replace " + target.getAbsolutePath());
        }
        if (!temp.renameTo(target)) {
            throw new IOException("Unable to store " + target.getAbsolutePath());
        }
    }

    private URLConnection open(String url) throws IOException {
        if (TextUtils.isEmpty(url)) {
            throw new FileNotFoundException("No url");
        }
        URLConnection connection = new URL(StringUtils.resolveUrl(url)).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }

    private static boolean isFresh(File file, int aging) {
        long age = System.currentTimeMillis() - file.lastModified();
        return age < aging * 1000L;
    }

    private static boolean isUrl(String name) {
        return name != null && (name.contains("://") || name.startsWith("/"));
    }

    private static boolean isPlain(String name) {
        return name != null && !name.contains("/") && !name.contains(":") && !name.contains("?");
    }

    private static void ensureDir(File dir) throws IOException {
        if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Unable to create " + dir.getAbsolutePath());
        }
    }

    /**
     * URLs are cached under their hash (keeping the extension), plain names under themselves.
     */
    private static String cacheName(String name) {
        if (name == null) {
            return "_";
        }
        if (isPlain(name)) {
            return safeName(name);
        }
        String extension = "";
        String segment = Uri.parse(name).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0 && segment.length() - dot <= 6) {
                extension = safeName(segment.substring(dot));
            }
        }
        return StringUtils.hash(name) + extension;
    }

    private static String safeName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "_";
        }
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.equals(".") || safe.equals("..") ? "_" : safe;
    }

    private void loaded(final ContentLoadCallback callback, final String url, final File file) {
        main(new Runnable() {
            @Override
            public void run() {
                callback.onLoaded(url, file);
            }
        });
    }

    private void failed(final ContentLoadCallback callback, final String url, final Exception e) {
        Log.w(TAG, "ImageLoader - unable to load " + url + ": " + e.getMessage());
        main(new Runnable() {
            @Override
            public void run() {
                callback.onError(url, e);
            }
        });
    }

    private static void background(Runnable task) {
        ReaderApp.getInstance().getBackgroundExecutor().execute(task);
    }

    private static void main(Runnable task) {
        ReaderApp.getInstance().getMainThreadExecutor().execute(task);
    }
}
