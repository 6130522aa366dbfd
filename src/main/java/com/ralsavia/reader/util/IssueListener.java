package com.ralsavia.reader.util;

import com.ralsavia.reader.model.issue.PPIssue;

/**
 * Receives a (re)loaded issue.
 */
public interface IssueListener {

    void onIssue(PPIssue issue);
}
