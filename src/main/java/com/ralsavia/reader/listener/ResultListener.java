package com.ralsavia.reader.listener;

/**
 * Listener of a request started through ReaderContext.startRequest.
 */
public interface ResultListener {
}
