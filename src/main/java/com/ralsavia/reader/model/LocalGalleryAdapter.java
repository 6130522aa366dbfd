/*
 * Binds a list of local image files to gallery views, reusing ImageGalleryAdapter's view factory
 * and its screen-fitted decoder. Unlike that adapter, it decodes synchronously inside getView, on
 * the calling thread, every time a position is shown, with no cache.
 */
package com.ralsavia.reader.model;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

/**
 * Shows the image files of an unpacked local gallery folder, one per gallery position.
 */
public class LocalGalleryAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<File> files;

    public LocalGalleryAdapter(Activity activity, List<File> files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are the File objects themselves, and the position serves as the id.
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView instanceof ImageView
                ? (ImageView) convertView : ImageGalleryAdapter.newImageView(activity);
        // A file that is no image decodes to null, which leaves the view empty and also clears any
        // recycled bitmap.
        view.setImageBitmap(ImageGalleryAdapter.decode(files.get(position), activity));
        return view;
    }
}
