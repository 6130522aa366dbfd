/*
 * Content server stand-in: GET /apps answers the apps of the user whose sign-in token the request carries
 * (stubs/data/apps.json); GET /profile/{file} serves profile images.
 */
package com.ralsavia.stub.server;

import com.ralsavia.stub.server.ContentServer.Request;
import com.ralsavia.stub.server.ContentServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class AppRoutes {

    static void register(final ContentServer server) {
        server.route("GET", "/apps", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                JSONArray users = ContentServer.array(server.readJson("apps.json"), "users");
                for (int i = 0; i < users.length(); i++) {
                    if (("Bearer " + users.getJSONObject(i).optString("token")).equals(request.authorization)) {
                        JSONArray apps = ContentServer.array(users.getJSONObject(i), "apps");
                        for (int j = 0; j < apps.length(); j++) {
                            JSONObject app = apps.getJSONObject(j);
                            app.put("firebaseUrl", ContentServer.BASE + "/firebase/" + app.optString("projectId"));
                        }
                        return Response.ok(new JSONObject().put("items", apps));
                    }
                }
                return Response.error(HttpURLConnection.HTTP_UNAUTHORIZED, "SESSION_EXPIRED", "Unknown sign-in token");
            }
        });
        server.route("GET", "/profile/{file}", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                return server.file("profile/" + request.params.get("file"), "image/png");
            }
        });
    }
}
