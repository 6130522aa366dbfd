/*
 * Content server stand-in: GET /articles/{id} answers an article's title and text from stubs/data/articles.json.
 */
package com.ralsavia.stub.server;

import com.ralsavia.stub.server.ContentServer.Request;
import com.ralsavia.stub.server.ContentServer.Response;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class ArticleRoutes {

    static void register(final ContentServer server) {
        server.route("GET", "/articles/{id}", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                JSONObject article = server.readJson("articles.json").optJSONObject(request.params.get("id"));
                return article != null ? Response.ok(article) : Response.error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", "No article " + request.params.get("id"));
            }
        });
    }
}
