/*
 * Content server stand-in: the catalogue. Publications and their issues come from stubs/data/catalog.json;
 * covers and page images from stubs/data/covers and stubs/data/pages, a page image for each page of a listed or back issue.
 */
package com.ralsavia.stub.server;

import com.ralsavia.stub.server.ContentServer.Request;
import com.ralsavia.stub.server.ContentServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class CatalogRoutes {

    static void register(final ContentServer server) {
        SessionRoutes.register(server);
        server.route("GET", "/projects/{projectId}/publications/{publicationId}/issues", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                Response denied = SessionRoutes.check(request);
                if (denied != null) {
                    return denied;
                }
                JSONObject publication = ContentServer.find(ContentServer.array(server.readJson("catalog.json"), "publications"),
                        "id", request.params.get("publicationId"));
                if (publication == null) {
                    return Response.error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", "No publication " + request.params.get("publicationId"));
                }
                String status = request.query.get("status");
                int limit = request.query.containsKey("itemsPerPage") ? Integer.parseInt(request.query.get("itemsPerPage")) : Integer.MAX_VALUE;
                JSONArray items = new JSONArray();
                JSONArray issues = ContentServer.array(publication, "issues");
                for (int i = 0; i < issues.length() && items.length() < limit; i++) {
                    JSONObject issue = issues.getJSONObject(i);
                    if (status == null || status.equals(issue.optString("status"))) {
                        items.put(issueJson(publication, issue));
                    }
                }
                return Response.ok(new JSONObject().put("items", items).put("totalItems", items.length()));
            }
        });
        server.route("GET", "/covers/{file}", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                return server.file("covers/" + request.params.get("file"), "image/png");
            }
        });
        server.route("GET", "/projects/{projectId}/publications/{publicationId}/issues/{issueId}/pages/{pageNumber}/image", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                JSONObject issue = IssueRoutes.find(server, null, request.params.get("issueId"));
                int page = Integer.parseInt(request.params.get("pageNumber"));
                return issue != null && issue.optString("publicationId").equals(request.params.get("publicationId")) && page >= 1
                        && page <= ContentServer.array(issue, "pages").length() ? server.file("pages/page-" + page + ".png", "image/png")
                        : Response.error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", request.path);
            }
        });
    }

    /** An issue as the API serves it: absolute URLs, the publication's name, numbered page images. */
    static JSONObject issueJson(JSONObject publication, JSONObject issue) throws Exception {
        JSONObject result = new JSONObject(issue.toString());
        result.put("publicationName", publication.optString("name"));
        result.put("coverUrl", ContentServer.BASE + issue.optString("coverUrl"));
        JSONArray pages = ContentServer.array(result, "pages");
        for (int i = 0; i < pages.length(); i++) {
            pages.getJSONObject(i).put("url", ContentServer.BASE + "/projects/100/publications/" + publication.optString("id")
                    + "/issues/" + issue.optString("issueId") + "/pages/" + (i + 1) + "/image");
        }
        return result;
    }
}
