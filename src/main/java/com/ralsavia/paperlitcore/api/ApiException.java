/*
 * Carries the code alongside the message, so a caller can tell SESSION_EXPIRED apart from other
 * errors without reading the text.
 */
package com.ralsavia.paperlitcore.api;

/**
 * An error the API reported, carrying its code.
 */
public class ApiException extends Exception {

    private final ApiErrorCode errorCode;

    public ApiException(ApiErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ApiErrorCode getErrorCode() {
        return errorCode;
    }
}
