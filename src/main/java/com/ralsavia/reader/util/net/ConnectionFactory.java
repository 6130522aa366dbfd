/*
 * Gives callers one point that builds every HTTP connection for a URL, possibly failing with
 * IOException.
 */
package com.ralsavia.reader.util.net;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Opens the HTTP connection for a URL, so callers can add headers (e.g. the session token) in one
 * place.
 */
public interface ConnectionFactory {

    HttpURLConnection openConnection(String url) throws IOException;
}
