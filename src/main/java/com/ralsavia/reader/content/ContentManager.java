package com.ralsavia.reader.content;

/**
 * Manages the content of the issue open in a reader activity.
 */
public interface ContentManager {
}
