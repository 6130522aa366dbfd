package com.ralsavia.paperlitsp.presentation.presenter;

/**
 * Presenter of the app-list screen. The screen only receives it by injection; it holds no state.
 */
public class AppListPresenter {
}
