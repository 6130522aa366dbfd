/*
 * Lets a fragment set its hosting activity's toolbar title.
 */
package com.ralsavia.paperlitsp.presentation.view.activity;

/**
 * An activity whose toolbar title its fragments may set.
 */
public interface ToolbarHost {

    void setToolbarTitle(String title);
}
