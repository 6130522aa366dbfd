/*
 * Gives the reader the ids of the open issue and the title, image and section of each page, looked
 * up by page number.
 */
package com.ralsavia.reader.content;

import android.net.Uri;

/**
 * Content of the issue open in the reader: its folio and issue, and per page its title, image and
 * section.
 */
public interface ReaderContent {

    String getFolio();

    String getIssue();

    String getKicker();

    /**
     * The page number is passed the same way to all the per-page getters below.
     */
    Uri getPageImageUri(int page);

    String getPageTitle(int page);

    String getSectionId(int page);

    String getSectionTitle(int page);
}
