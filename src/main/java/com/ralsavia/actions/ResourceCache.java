/*
 * Answers whether the web app's resource key has a cached file by asking ImageLoader to locate it.
 * Only an existing regular file counts as cached.
 */
package com.ralsavia.actions;

import com.ralsavia.reader.util.loader.ImageLoader;

import java.io.File;

/**
 * The resource cache as the web app sees it: the files that ImageLoader keeps under their keys.
 */
public class ResourceCache {

    public boolean containsKey(String key) {
        try {
            File file = ImageLoader.getInstance().findFile(key, Integer.MAX_VALUE, false, false);
            return file != null && file.isFile();
        } catch (Exception e) {
            // A key the loader cannot look up is not cached.
            return false;
        }
    }
}
