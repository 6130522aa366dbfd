/*
 * Common base for tab fragments: each subclass reports its screen type, tab id and title, and
 * reacts to scrolling. The base picks up the host's issue selector when attached and reports
 * errors both to the log and as a toast. selectedIssueProvider is set only in onAttach, so
 * subclasses must read it after attachment and must allow for null.
 */
package com.ralsavia.paperlitsp.presentation.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.ralsavia.paperlitsp.model.IssueModel;
import com.ralsavia.paperlitsp.presentation.view.ViewOptions;
import com.ralsavia.paperlitsp.presentation.view.activity.TabbedActivity.ScreenType;
import com.ralsavia.reader.util.logging.AppLogger;

/**
 * Base of the fragments shown as tabs of TabbedActivity. The host activity, when it implements
 * SelectedIssueProvider, tells the tab which issue to select first.
 */
public abstract class TabbedFragment extends Fragment {

    public static final String TITLE_KEY = "TabbedFragment.title";

    public interface SelectedIssueProvider {
        IssueModel getSelectedIssue();
    }

    /**
     * Stays null when the host context does not implement SelectedIssueProvider.
     */
    protected SelectedIssueProvider selectedIssueProvider;

    public abstract ScreenType getScreenType();

    public abstract long getTabResourceId();

    public abstract String getTabTitle(ViewOptions viewOptions, int tabIndex);

    public abstract void onScrollChanged(int dx, int dy);

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof SelectedIssueProvider) {
            selectedIssueProvider = (SelectedIssueProvider) context;
        }
    }

    /**
     * Always logs. It shows a long toast only while attached to an activity and when the message
     * is non-null, so a null message is only logged, as "Tab error: null".
     */
    protected void showError(final String message) {
        AppLogger.error("Tab error: " + message);
        Activity activity = getActivity();
        if (activity != null && message != null) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
