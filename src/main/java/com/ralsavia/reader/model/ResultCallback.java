/*
 * One-method callback that receives the result of an asynchronous call.
 */
package com.ralsavia.reader.model;

/**
 * Receives the single result of an asynchronous operation.
 */
public interface ResultCallback<T> {

    void onResult(T result);
}
