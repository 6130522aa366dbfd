package com.ralsavia.reader.listener;

/**
 * Listener registered on the ReaderContext.
 */
public interface ReaderListener {
}
