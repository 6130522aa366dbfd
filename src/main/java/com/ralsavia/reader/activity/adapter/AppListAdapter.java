/*
 * Adapts an AppList to a list view, with one TextView row per app showing its name. Each row is
 * built in code the first time and reused after that, with only its text and tag changed. The tag
 * holds the row's AppListItem, so a click handler can get the app back from the view.
 */
package com.ralsavia.reader.activity.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsavia.paperlitcore.R;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.apps.AppList;
import com.ralsavia.reader.model.apps.AppListItem;

/**
 * Rows of the app selection list: each row is a title view showing the app's name, tagged with
 * its AppListItem.
 */
public class AppListAdapter extends BaseAdapter {

    private static final int ROW_PADDING_DP = 16;

    private final Activity activity;
    private final AppList apps;

    public AppListAdapter(Activity activity, AppList apps) {
        this.activity = activity;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public AppListItem getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A row's id is simply its position in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are always TextViews made below, so the cast holds, and they keep their
        // id, padding and layout params.
        TextView title = (TextView) convertView;
        if (title == null) {
            title = new TextView(activity);
            title.setId(R.id.appviewer_app_selection_list_item_title);
            // 16 dp on every side, turned into pixels for the current screen density.
            int padding = ReaderApp.toPixels(ROW_PADDING_DP);
            title.setPadding(padding, padding, padding, padding);
            title.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        AppListItem app = getItem(position);
        title.setText(app.getName());
        // Tagging the row with its item lets a click listener read the app straight from the view.
        title.setTag(app);
        return title;
    }
}
