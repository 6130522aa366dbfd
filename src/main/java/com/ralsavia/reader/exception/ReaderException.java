/*
 * Checked exception that the reader's code throws.
 */
package com.ralsavia.reader.exception;

/**
 * Error of the reader.
 */
public class ReaderException extends Exception {

    public ReaderException(String message) {
        super(message);
    }
}
