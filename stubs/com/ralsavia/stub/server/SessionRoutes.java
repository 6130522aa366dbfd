/*
 * Content server stand-in: sessions. POST /auth issues a bearer token with an expiry for anonymous access
 * (body "NULL") or for an account of stubs/data/accounts.json; the other routes check it with check(..).
 * GET /auth/logout ends the token's session. The SSO sign-in page (a sign-in service stand-in) is a plain form whose
 * submit redirects to the app's ralsavia://sso/success URL with the entered email and password as its data; the app
 * posts them to the SSO login route, which checks them.
 */
package com.ralsavia.stub.server;

import com.ralsavia.stub.server.ContentServer.Request;
import com.ralsavia.stub.server.ContentServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SessionRoutes {

    /** Seconds a token stays valid. */
    public static long tokenLifetime = 3600;

    private static final Map<String, Long> tokens = new HashMap<>();
    private static final Map<String, JSONObject> owners = new HashMap<>();

    static void register(final ContentServer server) {
        server.route("POST", "/auth", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                JSONObject account = request.body.trim().equals("NULL") ? new JSONObject() : account(server, request.json());
                if (account == null) {
                    return Response.error(HttpURLConnection.HTTP_UNAUTHORIZED, "INVALID_CREDENTIALS", "Invalid Credentials");
                }
                String token = UUID.randomUUID().toString();
                synchronized (tokens) {
                    tokens.put(token, System.currentTimeMillis() + tokenLifetime * 1000);
                    owners.put(token, account);
                }
                return Response.ok(new JSONObject().put("authToken", token).put("expiresIn", tokenLifetime));
            }
        });
        server.route("GET", "/projects/{projectId}/sso/page", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                if (request.query.containsKey("email")) {
                    Response result = new Response(HttpURLConnection.HTTP_MOVED_TEMP, "text/plain", new byte[0]);
                    result.location = "ralsavia://sso/success?data=" + URLEncoder.encode(new JSONObject().put("email", request.query.get("email"))
                            .put("password", request.query.get("password")).toString(), "UTF-8");
                    return result;
                }
                return new Response(HttpURLConnection.HTTP_OK, "text/html", ("<html><body><form><input name=\"email\" type=\"email\" placeholder=\"Email\">"
                        + "<input name=\"password\" type=\"password\" placeholder=\"Password\"><button>Sign in</button></form>"
                        + "<a href=\"ralsavia://sso/failure\">Cancel</a></body></html>").getBytes("UTF-8"));
            }
        });
        server.route("GET", "/auth/logout", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                synchronized (tokens) {
                    tokens.remove(token(request));
                }
                return Response.ok(new JSONObject());
            }
        });
    }

    /** The account of stubs/data/accounts.json with these email and password, or null. */
    static JSONObject account(ContentServer server, JSONObject credentials) throws Exception {
        JSONArray accounts = ContentServer.array(server.readJson("accounts.json"), "accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.optString("email").equals(credentials.optString("email"))
                    && account.optString("password").equals(credentials.optString("password"))) {
                return account;
            }
        }
        return null;
    }

    /** The account the request's token was issued for; empty for anonymous access. */
    static JSONObject owner(Request request) {
        synchronized (tokens) {
            return owners.get(token(request));
        }
    }

    private static String token(Request request) {
        String header = request.authorization;
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    /** Null when the request carries a live token, else the SESSION_EXPIRED answer. */
    public static Response check(Request request) throws Exception {
        Long expiry;
        synchronized (tokens) {
            expiry = tokens.get(token(request));
        }
        return expiry != null && expiry > System.currentTimeMillis() ? null : Response.error(HttpURLConnection.HTTP_UNAUTHORIZED, "SESSION_EXPIRED", "Session expired");
    }
}
