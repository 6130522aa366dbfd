/*
 * Content server stand-in: the app's remote configuration (Firebase Remote Config's place). GET /remote-config/{key}
 * answers the key's value from stubs/data/remote-config.json, or 404 when it has none.
 */
package com.ralsavia.stub.server;

import com.ralsavia.stub.server.ContentServer.Request;
import com.ralsavia.stub.server.ContentServer.Response;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class RemoteConfigRoutes {

    static void register(final ContentServer server) {
        server.route("GET", "/remote-config/{key}", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                String key = request.params.get("key");
                JSONObject values = server.readJson("remote-config.json");
                // A key with no value gets a 404 here, where Firebase Remote Config would give the
                // key's static default.
                return values.has(key) ? Response.ok(new JSONObject().put("key", key).put("value", values.get(key)))
                        : Response.error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", "No value for " + key);
            }
        });
    }
}
