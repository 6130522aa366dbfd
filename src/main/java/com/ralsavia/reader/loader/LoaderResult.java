/*
 * Holds a loader's outcome. Each constructor sets one field and leaves the other null, so a
 * non-null error marks a failure, while success with null data leaves both fields null.
 */
package com.ralsavia.reader.loader;

/**
 * Outcome of a loader: either its data or the error that stopped it.
 */
public class LoaderResult<T> {

    private final T data;
    private final Exception error;

    public LoaderResult(T data) {
        this.data = data;
        this.error = null;
    }

    public LoaderResult(Exception error) {
        this.data = null;
        this.error = error;
    }

    public T getData() {
        return data;
    }

    public Exception getError() {
        return error;
    }
}
