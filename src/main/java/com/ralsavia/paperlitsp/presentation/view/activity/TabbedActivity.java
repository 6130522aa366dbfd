/*
 * Launches the app on the main publication: it sets the toolbar title from configuration, starts
 * push registration, and on a fresh start places one issue selection fragment in the content area,
 * with a template chosen by the smallest screen width. It reports resume and pause to ReaderApp
 * and, as SelectedIssueProvider, offers no preselected issue.
 */
package com.ralsavia.paperlitsp.presentation.view.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.ralsavia.android.otdergi.R;
import com.ralsavia.paperlitsp.model.IssueModel;
import com.ralsavia.paperlitsp.presentation.view.ViewOptions;
import com.ralsavia.paperlitsp.presentation.view.fragment.MainPublicationIssueSelectionFragment;
import com.ralsavia.paperlitsp.presentation.view.fragment.TabbedFragment;
import com.ralsavia.paperlitsp.push.SPPushHelperReceiver;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.AppConfig;

/**
 * The launcher: a toolbar with the main publication's title over its issue list.
 * Wide screens (600dp and more) get the grid template, others the paged one.
 */
public class TabbedActivity extends AppCompatActivity
        implements ToolbarHost, TabbedFragment.SelectedIssueProvider {

    public enum ScreenType {
        MAIN_PUBLICATION
    }

    /**
     * Compared with smallestScreenWidthDp, which does not change on rotation: a 600dp tablet gets
     * the grid in both orientations, and a 360dp phone gets the paged list.
     */
    private static final int WIDE_SCREEN_DP = 600;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabbed_activity);
        Toolbar toolbar = findViewById(R.id.tabbed_activity_toolbar);
        setSupportActionBar(toolbar);
        // The title is read from configuration once per creation.
        setToolbarTitle(AppConfig.getInstance().getValue("main-publication-title"));
        // Runs on every creation, recreations included.
        SPPushHelperReceiver.startRegistration();

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            String publicationId = AppConfig.getInstance().getValue("main-publication-id");
            int templateId = getResources().getConfiguration().smallestScreenWidthDp >= WIDE_SCREEN_DP
                    ? ViewOptions.TEMPLATE_GRID : ViewOptions.TEMPLATE_PAGED;
            MainPublicationIssueSelectionFragment fragment = MainPublicationIssueSelectionFragment
                    .newInstance(publicationId, R.id.tabbed_activity_content, publicationId,
                            templateId, true);
            // replace leaves only this fragment in the container.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.tabbed_activity_content, fragment)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReaderApp.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        // The app hears of the pause before the activity's own onPause runs, the reverse of the
        // order in onResume.
        ReaderApp.onActivityPaused(this);
        super.onPause();
    }

    @Override
    public void setToolbarTitle(final String title) {
        ActionBar actionBar = getSupportActionBar();
        // Does nothing when the activity has no action bar.
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * The launcher preselects no issue; the list then starts with its first one.
     */
    @Override
    public IssueModel getSelectedIssue() {
        return null;
    }
}
