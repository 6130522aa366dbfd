package com.ralsavia.reader.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.ralsavia.reader.model.apps.AppList;

/**
 * Loads the list of apps of the signed-in user. A failure is delivered as the result's error.
 */
public class AppListLoader extends AsyncTaskLoader<LoaderResult<AppList>> {

    public AppListLoader(Context context) {
        super(context);
    }

    @Override
    public LoaderResult<AppList> loadInBackground() {
        try {
            return new LoaderResult<AppList>(fetchAppList());
        } catch (Exception e) {
            return new LoaderResult<AppList>(e);
        }
    }

    private AppList fetchAppList() {
        throw new UnsupportedOperationException();
    }
}
