/*
 * Content server stand-in: an issue by publication name and issue name (or id), its pages in chunks and its file,
 * from catalog.json and the unlisted issues of back-issues.json; and the remote archive, which keeps per device
 * the issues put into it with their catalogue data. A delete answers 202 when it removed one, else 200.
 */
package com.ralsavia.stub.server;

import com.ralsavia.stub.server.ContentServer.Request;
import com.ralsavia.stub.server.ContentServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class IssueRoutes {

    private static final Map<String, JSONArray> archives = new HashMap<>();

    static void register(final ContentServer server) {
        server.route("GET", "/projects/{projectId}/publication-names/{publicationName}/issues/{issueName}", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                Response denied = SessionRoutes.check(request);
                JSONObject issue = find(server, request.params.get("publicationName"), request.params.get("issueName"));
                JSONArray items = issue != null ? new JSONArray().put(issue) : new JSONArray();
                return denied != null ? denied : Response.ok(new JSONObject().put("items", items).put("totalItems", items.length()));
            }
        });
        server.route("GET", "/projects/{projectId}/issues/{issueId}/pages", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                Response denied = SessionRoutes.check(request);
                JSONObject issue = find(server, null, request.params.get("issueId"));
                if (denied != null || issue == null) {
                    return denied != null ? denied : Response.error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", request.path);
                }
                JSONArray pages = ContentServer.array(issue, "pages");
                JSONArray items = new JSONArray();
                int start = Integer.parseInt(request.query.get("startIndex"));
                for (int i = start; i < pages.length() && i < start + Integer.parseInt(request.query.get("itemsPerPage")); i++) {
                    items.put(pages.get(i));
                }
                return Response.ok(new JSONObject().put("items", items).put("totalItems", pages.length()));
            }
        });
        server.route("GET", "/issues/{issueName}/file", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                JSONObject issue = find(server, null, request.params.get("issueName"));
                return issue == null ? Response.error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", request.path)
                        : new Response(HttpURLConnection.HTTP_OK, "application/xml", ("<issue title=\"" + issue.optString("title") + "\"/>").getBytes("UTF-8"));
            }
        });
        server.route("GET", "/archive/list", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) {
                return Response.ok(archive(request));
            }
        });
        server.route("GET", "/archive/put", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                String name = request.query.get("name");
                JSONObject issue = find(server, null, name);
                JSONObject entry = new JSONObject(issue != null ? issue.toString() : "{}").put("name", name).put("issueName", name)
                        .put("date", request.query.get("date")).put("scale", Double.parseDouble(request.query.containsKey("scale") ? request.query.get("scale") : "-1"));
                archive(request).put(entry);
                return Response.ok(entry);
            }
        });
        server.route("GET", "/archive/delete", new ContentServer.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                JSONArray entries = archive(request);
                int before = entries.length();
                for (int i = before - 1; i >= 0; i--) {
                    if (entries.getJSONObject(i).optString("name").equalsIgnoreCase(request.query.get("name"))
                            && entries.getJSONObject(i).optString("date").equalsIgnoreCase(request.query.get("date"))) {
                        entries.remove(i);
                    }
                }
                return Response.json(entries.length() < before ? HttpURLConnection.HTTP_ACCEPTED : HttpURLConnection.HTTP_OK, new JSONObject());
            }
        });
    }

    private static JSONArray archive(Request request) {
        synchronized (archives) {
            if (!archives.containsKey(request.query.get("deviceId"))) {
                archives.put(request.query.get("deviceId"), new JSONArray());
            }
            return archives.get(request.query.get("deviceId"));
        }
    }

    /** The issue with this name or id as the API serves it, in the named publication (any when null), or null. */
    static JSONObject find(ContentServer server, String publicationName, String issueName) throws Exception {
        JSONArray publications = ContentServer.array(server.readJson("catalog.json"), "publications");
        for (int i = 0; i < publications.length(); i++) {
            JSONObject publication = publications.getJSONObject(i);
            JSONArray issues = new JSONArray(ContentServer.array(publication, "issues").toString());
            JSONArray backIssues = ContentServer.array(server.readJson("back-issues.json"), publication.optString("id"));
            for (int j = 0; j < backIssues.length(); j++) {
                issues.put(backIssues.get(j));
            }
            for (int j = 0; j < issues.length(); j++) {
                JSONObject issue = issues.getJSONObject(j);
                if ((publicationName == null || publicationName.equals(publication.optString("name")))
                        && (issueName.equals(issue.optString("name")) || issueName.equals(issue.optString("issueId")))) {
                    return CatalogRoutes.issueJson(publication, issue).put("publicationId", publication.optString("id"))
                            .put("url", ContentServer.BASE + "/issues/" + issue.optString("name") + "/file");
                }
            }
        }
        return null;
    }
}
