package com.ralsavia.reader.utils;

/**
 * Loader injected into the PDF reader activity.
 */
public class ReaderLoader {
}
