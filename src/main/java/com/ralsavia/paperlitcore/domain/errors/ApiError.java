/*
 * Gives login callbacks an error's message text.
 */
package com.ralsavia.paperlitcore.domain.errors;

/**
 * An error reported to a login callback.
 */
public interface ApiError {

    String getMessage();
}
