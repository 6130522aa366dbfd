/*
 * Collects a JSON body through addParam and sends it by POST when execute runs. The inherited
 * execute then reads and parses the reply exactly as it does for a GET. Parameters added after
 * execute are not part of that call.
 */
package com.ralsavia.paperlitcore.api;

import com.ralsavia.reader.util.ApiResponse;
import com.ralsavia.reader.util.logging.AppLogger;
import com.ralsavia.reader.util.net.ConnectionFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * POSTs a JSON body to a URL. Parameters are added to that body; the reply is parsed into the
 * given response (or into a plain ApiResponse).
 */
public class FormRequest extends ApiRequest {

    private final JSONObject body = new JSONObject();

    public FormRequest(ApiResponse response, String url, ConnectionFactory connectionFactory) {
        // Image prefetch is off and checkSession is false, so a 401 without an error code surfaces
        // as an IOException.
        super(response, url, null, false, connectionFactory);
    }

    public FormRequest(String url, ConnectionFactory connectionFactory) {
        this(new ApiResponse(), url, connectionFactory);
    }

    public void addParam(String name, String value) {
        try {
            // A repeated name replaces the earlier value. A null value removes the key, as
            // org.json's put does.
            body.put(name, value);
        } catch (JSONException e) {
            AppLogger.error("FormRequest - cannot add param " + name + ": " + e.getMessage());
        }
    }

    /**
     * Returns the live object, so changes made through it go into the body that is sent later.
     */
    public JSONObject getBody() {
        return body;
    }

    @Override
    protected void prepare(HttpURLConnection connection) throws IOException {
        // Encoding first gives the exact byte count that setFixedLengthStreamingMode needs.
        byte[] content = body.toString().getBytes("UTF-8");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setFixedLengthStreamingMode(content.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(content);
        } finally {
            out.close();
        }
    }
}
