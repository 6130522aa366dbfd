/*
 * Immutable holder of one path, built by IssueTask.parseStream from each part element.
 */
package com.ralsavia.reader.model.issue;

/**
 * One downloaded part of an issue, by its path (the URL the part was loaded from).
 */
public class IssuePart {

    private final String path;

    public IssuePart(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
