package com.ralsavia.reader.model.issue;

/**
 * Status of an issue in the issue list: offered for download, or in the user's archive.
 */
public enum IssueStatus {
    AVAILABLE,
    ARCHIVED
}
