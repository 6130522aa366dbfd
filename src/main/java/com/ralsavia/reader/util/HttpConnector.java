package com.ralsavia.reader.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import com.ralsavia.reader.util.net.ConnectionFactory;

public class HttpConnector implements ConnectionFactory {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    @Override
    public HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        return connection;
    }
}
