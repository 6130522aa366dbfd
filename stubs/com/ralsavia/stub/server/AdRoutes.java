/*
 * Ad server stand-in (not a real ad network): GET /ads/{unit} answers a plain HTML ad of the query's width and
 * height in pixels, one link to the first gallery of stubs/data/galleries.json.
 */
package com.ralsavia.stub.server;

import com.ralsavia.stub.server.ContentServer.Request;
import com.ralsavia.stub.server.ContentServer.Response;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class AdRoutes {

    static void register(final ContentServer server) {
        server.route("GET", "/ads/{unit}", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                JSONObject gallery = ContentServer.array(server.readJson("galleries.json"), "galleries").getJSONObject(0);
                String html = "<html><body style=\"margin:0\"><a href=\"" + ContentServer.BASE + "/pubsgallery-post.php?id="
                        + gallery.optString("id") + "\" style=\"display:block;width:" + Integer.parseInt(request.query.get("width"))
                        + "px;height:" + Integer.parseInt(request.query.get("height")) + "px;background:#FFB300;color:#212121\">"
                        + gallery.optString("title") + "</a></body></html>";
                return new Response(HttpURLConnection.HTTP_OK, "text/html", html.getBytes("UTF-8"));
            }
        });
    }
}
