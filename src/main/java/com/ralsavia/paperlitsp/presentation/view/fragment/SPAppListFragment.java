/*
 * Holds the tracker, analytics, presenter and dialog services for the app-list tab in
 * package-visible fields so that an injector can set them. The class has no lifecycle code of its
 * own, so the fields stay null until injection runs.
 */
package com.ralsavia.paperlitsp.presentation.view.fragment;

import android.support.v4.app.Fragment;

import com.ralsavia.paperlitsp.presentation.presenter.AppListPresenter;
import com.ralsavia.paperlitsp.presentation.view.component.DialogManager;
import com.ralsavia.reader.tracking.ReaderTracker;
import com.ralsavia.reader.tracking.Tracker;

import javax.inject.Inject;

/**
 * The app-list tab. AppListFragmentMembersInjector fills its fields.
 */
public class SPAppListFragment extends Fragment {

    @Inject
    ReaderTracker readerTracker;
    @Inject
    Tracker analytics;
    @Inject
    AppListPresenter presenter;
    @Inject
    DialogManager dialogManager;
}
