/*
 * Content server stand-in: analytics. POST /analytics/events records each event the platform analytics sender
 * posts (event name, account id, label, fields) and answers with the number of events recorded for the account.
 */
package com.ralsavia.stub.server;

import com.ralsavia.stub.server.ContentServer.Request;
import com.ralsavia.stub.server.ContentServer.Response;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class AnalyticsRoutes {

    private static final List<JSONObject> events = new ArrayList<>();

    static void register(ContentServer server) {
        server.route("POST", "/analytics/events", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                JSONObject event = request.json();
                String account = event.optString("accountId");
                if (event.optString("event").isEmpty() || account.isEmpty()) {
                    return Response.error(HttpURLConnection.HTTP_BAD_REQUEST, "INVALID_EVENT", "An event needs a name and an account id");
                }
                synchronized (events) {
                    events.add(event);
                }
                return Response.ok(new JSONObject().put("recorded", recorded(account, null).size()));
            }
        });
    }

    /** The events recorded for the account, oldest first; only those of the name unless it is null. */
    public static List<JSONObject> recorded(String accountId, String name) {
        List<JSONObject> result = new ArrayList<>();
        synchronized (events) {
            for (JSONObject event : events) {
                if (event.optString("accountId").equals(accountId) && (name == null || event.optString("event").equals(name))) {
                    result.add(event);
                }
            }
        }
        return result;
    }
}
