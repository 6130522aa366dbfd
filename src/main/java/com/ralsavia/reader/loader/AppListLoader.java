/*
 * Fetches the apps list on the loader's background thread and wraps either the list or the failure
 * in a LoaderResult. fetchAppList sends one API request. Its response parser fills a local list,
 * and its connection factory adds the stored sign-in token as a bearer Authorization header. The
 * list is returned once execute returns.
 */
package com.ralsavia.reader.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.ralsavia.paperlitcore.api.ApiRequest;
import com.ralsavia.reader.ApplicationState;
import com.ralsavia.reader.activity.PPSignInActivity;
import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.model.apps.AppList;
import com.ralsavia.reader.model.apps.AppListItem;
import com.ralsavia.reader.util.ApiResponse;
import com.ralsavia.reader.util.HttpConnector;
import com.ralsavia.reader.util.net.ConnectionFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Loads the list of apps of the signed-in user, whose token is the application state's authToken.
 * A failure is delivered as the result's error.
 */
public class AppListLoader extends AsyncTaskLoader<LoaderResult<AppList>> {

    public AppListLoader(Context context) {
        super(context);
    }

    @Override
    public LoaderResult<AppList> loadInBackground() {
        // Any exception, whether from the network, from parsing or from configuration, becomes the
        // result's error instead of escaping the loader.
        try {
            return new LoaderResult<AppList>(fetchAppList());
        } catch (Exception e) {
            return new LoaderResult<AppList>(e);
        }
    }

    private AppList fetchAppList() throws Exception {
        final AppList apps = new AppList();
        // Read once, before the request starts, and captured by the connection factory below.
        final Object token = ApplicationState.getInstance().opt(PPSignInActivity.authTokenKey);
        new ApiRequest(new ApiResponse() {
            @Override
            public void parse(JSONObject json) throws JSONException {
                // The base parse runs first. Each item must carry name, firebaseUrl, projectId and
                // bundleId, or getString throws JSONException and the whole load fails.
                super.parse(json);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject app = items.getJSONObject(i);
                    apps.add(new AppListItem(app.getString("name"), app.getString("firebaseUrl"),
                            app.getString("projectId"), app.getString("bundleId")));
                }
            }
        }, AppConfig.getInstance().getValue("api-apps-url"), null, false, new ConnectionFactory() {
            @Override
            public HttpURLConnection openConnection(String url) throws IOException {
                // The connection itself comes from HttpConnector, so only the header is added
                // here.
                HttpURLConnection connection = new HttpConnector().openConnection(url);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                return connection;
            }
        }).execute();
        return apps;
    }
}
