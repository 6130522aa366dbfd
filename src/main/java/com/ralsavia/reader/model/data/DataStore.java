package com.ralsavia.reader.model.data;

/**
 * Store of the reader's data, handed out by ReaderContext.
 */
public class DataStore {
}
