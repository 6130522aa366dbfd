/*
 * Lets reader panels ask their host activity for the current page.
 */
package com.ralsavia.readers.ui;

/**
 * The activity hosting the reader panels; it knows which page is shown.
 */
public interface ReaderHost {

    int getCurrentPage();
}
