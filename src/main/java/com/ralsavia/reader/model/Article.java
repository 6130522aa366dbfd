/*
 * Holds an article's title, plain text and share text as values fixed in the constructor.
 */
package com.ralsavia.reader.model;

/**
 * A loaded article: its title, the text offered when sharing it and its plain text, which is
 * read aloud.
 */
public class Article {

    private final String title;
    private final String text;
    private final String shareText;

    /**
     * The arguments come as title, plain text and then share text, so swapping the last two would
     * share the text that is meant to be read aloud.
     */
    public Article(String title, String text, String shareText) {
        this.title = title;
        this.text = text;
        this.shareText = shareText;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getShareText() {
        return shareText;
    }
}
