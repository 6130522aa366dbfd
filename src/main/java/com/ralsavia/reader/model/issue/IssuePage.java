/*
 * Immutable page range as IssueTask.parseStream builds it: a range starting at index 3 with a
 * count of 2 covers pages 3 and 4, and the next range starts at 5.
 */
package com.ralsavia.reader.model.issue;

/**
 * A page range of an issue: the URL of its content, the 0-based index of its first page, its
 * title and how many pages it spans.
 */
public class IssuePage {

    private final String url;
    private final int firstPage;
    private final String title;
    private final int pageCount;

    public IssuePage(String url, int firstPage, String title, int pageCount) {
        this.url = url;
        this.firstPage = firstPage;
        this.title = title;
        this.pageCount = pageCount;
    }

    public String getUrl() {
        return url;
    }

    public int getFirstPage() {
        return firstPage;
    }

    public String getTitle() {
        return title;
    }

    public int getPageCount() {
        return pageCount;
    }
}
