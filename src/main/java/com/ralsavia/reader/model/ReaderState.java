package com.ralsavia.reader.model;

/**
 * State of the reader controls.
 */
public class ReaderState {
}
