/*
 * Wraps a single article URL in an immutable value that can be serialised.
 */
package com.ralsavia.reader.model;

import java.io.Serializable;

/**
 * Link to an article by its URL. Serializable so that it can travel in fragment arguments.
 */
public class ArticleLink implements Serializable {

    /**
     * Fixed, so that a serialised link still reads back while the class keeps compatible fields.
     */
    private static final long serialVersionUID = 1L;

    private final String url;

    public ArticleLink(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
