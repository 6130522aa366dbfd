/*
 * Runs one API call over a connection from ConnectionFactory. prepare configures and sends the
 * request, the status picks the input or the error stream, and the reply is read in full before
 * the connection is closed. The reply then goes through ApiErrorCode.parse into the shared
 * response object, which execute returns. Subclasses change only prepare.
 */
package com.ralsavia.paperlitcore.api;

import com.ralsavia.reader.util.ApiResponse;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.loader.ImageLoader;
import com.ralsavia.reader.util.net.ConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * GETs a URL and parses the JSON reply into the given response object. With prefetchImages the
 * response's image URLs are handed to the image loader afterwards. With checkSession a 401 reply
 * that names no error counts as an expired session.
 */
public class ApiRequest implements ApiCall {

    private final ApiResponse response;
    private final String url;
    private final ImageLoader imageLoader;
    private final boolean prefetchImages;
    private final ConnectionFactory connectionFactory;
    private final boolean checkSession;

    public ApiRequest(ApiResponse response, String url, ImageLoader imageLoader, boolean prefetchImages, ConnectionFactory connectionFactory) {
        this(response, url, imageLoader, prefetchImages, connectionFactory, false);
    }

    public ApiRequest(ApiResponse response, String url, ImageLoader imageLoader, boolean prefetchImages, ConnectionFactory connectionFactory, boolean checkSession) {
        this.response = response;
        this.url = url;
        this.imageLoader = imageLoader;
        this.prefetchImages = prefetchImages;
        this.connectionFactory = connectionFactory;
        this.checkSession = checkSession;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public ApiResponse execute() throws ApiException, IOException {
        String reply;
        HttpURLConnection connection = connectionFactory.openConnection(url);
        try {
            prepare(connection);
            int status = connection.getResponseCode();
            // Any status of 400 or above counts as a failure, such as 404 or 500.
            boolean failed = status >= HttpURLConnection.HTTP_BAD_REQUEST;
            // The error stream can be null. In that case read returns null and findError finds no
            // code.
            reply = read(failed ? connection.getErrorStream() : connection.getInputStream());
            if (failed) {
                // An error code in the body wins. A 401 naming INVALID_RALSAVIA_ID keeps that code
                // even when checkSession is set.
                ApiException error = ApiErrorCode.findError(reply);
                if (error != null) {
                    throw error;
                }
                if (checkSession && status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new ApiException(ApiErrorCode.SESSION_EXPIRED, "Error: " + status + ": " + connection.getResponseMessage());
                }
                // Every other failure, including a 401 when checkSession is off, becomes a plain
                // IOException.
                throw new IOException("Error: " + status + ": " + connection.getResponseMessage());
            }
        } finally {
            // Disconnects even when prepare or reading throws. The reply text is already in
            // memory, so the parsing below needs no connection.
            connection.disconnect();
        }
        ApiErrorCode.parse(response, reply);
        if (prefetchImages && imageLoader != null) {
            // Images are queued only after parse succeeds, so a bad reply prefetches nothing.
            for (String imageUrl : response.getImageUrls()) {
                imageLoader.prefetch(imageUrl, null);
            }
        }
        return response;
    }

    /**
     * Sets up the request before it is sent: a plain GET here.
     */
    protected void prepare(HttpURLConnection connection) throws IOException {
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
    }

    private String read(InputStream in) throws IOException {
        return in != null ? StringUtils.readString(in, "UTF-8") : null;
    }
}
