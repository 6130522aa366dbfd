/*
 * One-method callback that hands over a single value when it is ready.
 */
package com.ralsavia.reader.model;

/**
 * Receives a single value, e.g. whether an issue is listed in the archive.
 */
public interface ValueCallback<T> {

    void onResult(T value);
}
