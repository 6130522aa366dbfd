package com.ralsavia.reader.util;

/**
 * State manager injected into ReaderApp.
 */
public class StateManager {
}
