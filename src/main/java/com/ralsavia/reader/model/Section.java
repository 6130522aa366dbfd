/*
 * Immutable holder of a section title that is fixed at construction and read through getTitle.
 */
package com.ralsavia.reader.model;

/**
 * A section of an issue; its title is shown as a label.
 */
public class Section {

    private final String title;

    public Section(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
