package com.ralsavia.reader.util;

import com.ralsavia.reader.model.issue.PPIssue;

/**
 * Told when an issue has been loaded.
 */
public interface IssueLoadListener {

    void onIssueLoaded(PPIssue issue);
}
