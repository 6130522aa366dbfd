/*
 * Implemented by ApiRequest and FormRequest. Server-reported errors surface as ApiException and
 * transport failures as IOException.
 */
package com.ralsavia.paperlitcore.api;

import com.ralsavia.reader.util.ApiResponse;

import java.io.IOException;

/**
 * One API request: its URL, and its execution, which returns the parsed response.
 */
public interface ApiCall {

    String getUrl();

    ApiResponse execute() throws ApiException, IOException;
}
