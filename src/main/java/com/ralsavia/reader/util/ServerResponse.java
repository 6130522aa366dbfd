package com.ralsavia.reader.util;

/**
 * Raw HTTP reply: status code and body text.
 */
public class ServerResponse {

    public int statusCode;
    public String body;
}
