/*
 * Content server stand-in: galleries of stubs/data/galleries.json, served as the gallery API's entry, as the post
 * document of pubsgallery-post.php and as an image gallery's content.json; images are the PNGs of stubs/data.
 */
package com.ralsavia.stub.server;

import com.ralsavia.stub.server.ContentServer.Request;
import com.ralsavia.stub.server.ContentServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class GalleryRoutes {

    static void register(final ContentServer server) {
        server.route("GET", "/projects/{projectId}/galleries/{galleryId}", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                Response denied = SessionRoutes.check(request);
                if (denied != null) {
                    return denied;
                }
                String id = request.params.get("galleryId");
                JSONObject gallery = gallery(server, id);
                if (gallery == null) {
                    return Response.error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", "No gallery " + id);
                }
                JSONObject item = new JSONObject().put("url", ContentServer.BASE + "/pubsgallery-post.php?id=" + id)
                        .put("title", gallery.optString("title"));
                return Response.ok(new JSONObject().put("items", new JSONArray().put(item)));
            }
        });
        server.route("GET", "/pubsgallery-post.php", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                JSONObject gallery = gallery(server, request.query.get("id"));
                if (gallery == null) {
                    return Response.error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", "No gallery " + request.query.get("id"));
                }
                return Response.ok(new JSONObject().put("post", new JSONObject().put("title", gallery.optString("title"))
                        .put("attachments", items(gallery, "url"))));
            }
        });
        server.route("GET", "/galleries/{galleryId}/content.json", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                JSONObject gallery = gallery(server, request.params.get("galleryId"));
                if (gallery == null) {
                    return Response.error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", "No gallery " + request.params.get("galleryId"));
                }
                return Response.ok(new JSONArray().put(new JSONObject().put("title", gallery.optString("title"))
                        .put("media", items(gallery, "image"))));
            }
        });
    }

    private static JSONObject gallery(ContentServer server, String id) throws Exception {
        return ContentServer.find(ContentServer.array(server.readJson("galleries.json"), "galleries"), "id", id);
    }

    /** The gallery's items, each image's absolute URL put under the key. */
    private static JSONArray items(JSONObject gallery, String key) throws Exception {
        JSONArray items = new JSONArray(ContentServer.array(gallery, "items").toString());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.has("image")) {
                item.put(key, ContentServer.BASE + item.getString("image"));
            }
        }
        return items;
    }
}
