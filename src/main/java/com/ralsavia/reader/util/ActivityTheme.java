package com.ralsavia.reader.util;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.archive.RemoteClient;
import com.ralsavia.reader.model.archive.RemoteIssuesArchive;
import com.ralsavia.reader.model.archive.RemoteIssuesArchiveMembersInjector;
import com.ralsavia.reader.model.archive.local.IssuesArchiveInjector;
import com.ralsavia.reader.model.archive.local.LocalIssuesArchive;
import com.ralsavia.reader.model.issue.IssueRepository;
import com.ralsavia.reader.pdf.R;

import org.json.JSONObject;

import javax.inject.Provider;

/**
 * Applies the configured theme colours to activities. Also fills the injected fields of the issue
 * archives through their injectors.
 */
public final class ActivityTheme {

    private ActivityTheme() {
    }

    /**
     * Colours the status bar and the action bar with the primary background colour.
     */
    public static void apply(Activity activity) {
        int color = primaryBackgroundColor(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    public static void applyTheme(Activity activity) {
        apply(activity);
    }

    public static void inject(LocalIssuesArchive archive) {
        IssuesArchiveInjector.create(new Provider<IssueRepository>() {
            @Override
            public IssueRepository get() {
                return ReaderApp.getInstance().getIssueDetails();
            }
        }).injectMembers(archive);
    }

    public static void inject(RemoteIssuesArchive archive) {
        RemoteIssuesArchiveMembersInjector.create(new Provider<RemoteClient>() {
            @Override
            public RemoteClient get() {
                return ReaderApp.getInstance().getRemoteClient();
            }
        }).injectMembers(archive);
    }

    /**
     * The theme's colour, replaced by the configuration's "ui" block when it sets one.
     */
    private static int primaryBackgroundColor(Activity activity) {
        int color = ThemeUtils.getColor(activity, R.color.primary_background_color_1);
        JSONObject ui = ReaderApp.getInstance().getConfiguration().getJsonConfiguration().optJSONObject("ui");
        String key = activity.getString(R.string.key_primary_background_color_1);
        return ui != null ? StringUtils.parseColor(ui.optString(key, null), color) : color;
    }
}
