package com.ralsavia.readers;

/**
 * A panel of the reader.
 */
public class ReaderPanel {
}
