package com.ralsavia.reader.model.config;

/**
 * Store of the reader's configuration, handed out by ReaderContext.
 */
public class ConfigStore {
}
