package com.ralsavia.reader.helpers;

/**
 * Search helper injected into the reader activity.
 */
public class SearchHelper {
}
