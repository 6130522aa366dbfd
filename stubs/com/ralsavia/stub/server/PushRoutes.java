/*
 * Content server stand-in: push registrations. POST /projects/{projectId}/push-registrations keeps the push token
 * the app posts for its device (the last one wins) and answers that the device is registered.
 */
package com.ralsavia.stub.server;

import com.ralsavia.stub.server.ContentServer.Request;
import com.ralsavia.stub.server.ContentServer.Response;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class PushRoutes {

    private static final Map<String, String> tokens = new HashMap<>();

    static void register(ContentServer server) {
        server.route("POST", "/projects/{projectId}/push-registrations", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                Response denied = SessionRoutes.check(request);
                if (denied != null) {
                    return denied;
                }
                JSONObject body = request.json();
                String device = body.optString("deviceId");
                if (device.isEmpty() || body.optString("pushToken").isEmpty()) {
                    return Response.error(HttpURLConnection.HTTP_BAD_REQUEST, "INVALID_REGISTRATION", "A registration needs a device id and a push token");
                }
                synchronized (tokens) {
                    tokens.put(device, body.getString("pushToken"));
                }
                return Response.ok(new JSONObject().put("registered", true));
            }
        });
    }

    /** The push token registered for the device, or null. */
    public static String token(String deviceId) {
        synchronized (tokens) {
            return tokens.get(deviceId);
        }
    }
}
