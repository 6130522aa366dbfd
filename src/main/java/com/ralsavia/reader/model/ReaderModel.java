package com.ralsavia.reader.model;

/**
 * The reader's model, handed out by ReaderContext and injected into the reader activity.
 */
public class ReaderModel {
}
