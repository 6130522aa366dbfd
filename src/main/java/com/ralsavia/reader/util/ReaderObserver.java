package com.ralsavia.reader.util;

/**
 * Observer registered on the ReaderContext.
 */
public interface ReaderObserver {
}
