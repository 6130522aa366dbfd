package com.ralsavia.reader.util.loader;

import android.graphics.Bitmap;

import com.ralsavia.reader.model.issue.PPIssue;

import java.io.File;

/**
 * Callback of the loaders. Each caller overrides only the methods of the load it starts; the
 * others do nothing.
 */
public abstract class ContentLoadCallback {

    /** A file was loaded into the cache; url is what was asked for. */
    public void onLoaded(String url, File file) {
    }

    public void onError(String url, Exception e) {
    }

    public void onLoaded(PPIssue issue) {
    }

    public void onError(Exception e) {
    }

    public void onLoaded(String url) {
    }

    public void onFileLoaded(String url, File file) {
    }

    public void onLoadFailed(String url, Exception e) {
    }

    public void onContentLoaded(String url, Bitmap bitmap) {
    }

    public void onIssueReady(PPIssue issue) {
    }

    public void onIssueLoaded(PPIssue issue) {
    }
}
