/*
 * Content server stand-in (not the publisher's server): a small HTTP server on localhost that serves the routes
 * the app calls, from the data files under stubs/data and from the state it keeps. The README start command and
 * the tests start it in their JVM; the app's configuration points at http://localhost:8089.
 */
package com.ralsavia.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ContentServer {

    public static final int PORT = 8089;
    public static final String BASE = "http://localhost:" + PORT;

    private static ContentServer instance;

    private final List<String[]> patterns = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, int[]> failures = new HashMap<>();
    private final File dataDir = new File("stubs/data");

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static class Request {
        public String method;
        public String path;
        public String body;
        public String authorization;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();

        public JSONObject json() throws JSONException {
            return body == null || body.isEmpty() || body.equals("NULL") ? new JSONObject() : new JSONObject(body);
        }
    }

    public static class Response {
        final int status;
        final String type;
        final byte[] bytes;
        /** The Location header of a redirect, or null. */
        String location;

        public Response(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        public static Response json(int status, Object json) {
            return new Response(status, "application/json", String.valueOf(json).getBytes());
        }

        public static Response ok(Object json) {
            return json(HttpURLConnection.HTTP_OK, json);
        }

        public static Response error(int status, String code, String message) throws JSONException {
            return json(status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
        }
    }

    public static synchronized ContentServer start() throws IOException {
        if (instance == null) {
            ContentServer server = new ContentServer();
            HttpServer http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            http.createContext("/", server.dispatcher());
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            CatalogRoutes.register(server);
            GalleryRoutes.register(server);
            AnalyticsRoutes.register(server);
            PushRoutes.register(server);
            IssueRoutes.register(server);
            RemoteConfigRoutes.register(server);
            ApiRoutes.register(server);
            AppRoutes.register(server);
            ArticleRoutes.register(server);
            AdRoutes.register(server);
            instance = server;
        }
        return instance;
    }

    public void route(String method, String pattern, Handler handler) {
        patterns.add(new String[] {method, pattern});
        handlers.add(handler);
    }

    /** The requests received so far whose path starts with the prefix, oldest first. */
    public List<Request> received(String pathPrefix) {
        List<Request> result = new ArrayList<>();
        synchronized (received) {
            for (Request request : received) {
                if (request.path.startsWith(pathPrefix)) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    /** Answers the next `times` requests under the prefix with the status, as a failing server would. */
    public synchronized void failNext(String pathPrefix, int status, int times) {
        failures.put(pathPrefix, new int[] {status, times});
    }

    public void clearReceived() {
        received.clear();
    }

    public File data(String name) {
        return new File(dataDir, name);
    }

    public JSONObject readJson(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(data(name).toPath()), "UTF-8"));
    }

    public Response file(String name, String type) throws Exception {
        File file = data(name);
        return file.isFile() ? new Response(HttpURLConnection.HTTP_OK, type, Files.readAllBytes(file.toPath())) : Response.error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", name);
    }

    private synchronized Integer failure(String path) {
        for (Map.Entry<String, int[]> entry : failures.entrySet()) {
            if (path.startsWith(entry.getKey()) && entry.getValue()[1] > 0) {
                entry.getValue()[1]--;
                return entry.getValue()[0];
            }
        }
        return null;
    }

    private HttpHandler dispatcher() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Response response;
                try {
                    response = answer(exchange);
                } catch (Exception e) {
                    response = new Response(HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e).getBytes());
                }
                exchange.getResponseHeaders().set("Content-Type", response.type);
                if (response.location != null) {
                    exchange.getResponseHeaders().set("Location", response.location);
                }
                exchange.sendResponseHeaders(response.status, response.bytes.length == 0 ? -1 : response.bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(response.bytes);
                out.close();
            }
        };
    }

    private Response answer(HttpExchange exchange) throws Exception {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        request.body = read(exchange.getRequestBody());
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                request.query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        received.add(request);
        Integer status = failure(request.path);
        if (status != null) {
            return Response.error(status, "SERVER_ERROR", "Failing as asked");
        }
        for (int i = 0; i < patterns.size(); i++) {
            if (patterns.get(i)[0].equals(request.method) && matches(patterns.get(i)[1], request)) {
                return handlers.get(i).handle(request);
            }
        }
        return Response.error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", request.method + " " + request.path);
    }

    private static boolean matches(String pattern, Request request) {
        String[] want = pattern.split("/");
        String[] have = request.path.split("/");
        if (want.length != have.length) {
            return false;
        }
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].startsWith("{") && want[i].endsWith("}")) {
                params.put(want[i].substring(1, want[i].length() - 1), have[i]);
            } else if (!want[i].equals(have[i])) {
                return false;
            }
        }
        request.params.putAll(params);
        return true;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    static JSONArray array(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    /** The first object of the array whose key holds the value, or null. */
    static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }
}
