/*
 * Content server stand-in: the rest of the API client's routes. Projects, single issues, issue items, search,
 * catalog, channels, offers, store transactions and coupons come from stubs/data/catalog.json; SSO, profile
 * and account check from stubs/data/accounts.json; purchases, SSO devices, support messages and reports are
 * kept from what was posted.
 */
package com.ralsavia.stub.server;

import com.ralsavia.stub.server.ContentServer.Request;
import com.ralsavia.stub.server.ContentServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiRoutes implements ContentServer.Handler {

    /** Items a page holds when the request names no itemsPerPage. */
    static final int PAGE_SIZE = 2;

    private static final JSONArray purchases = new JSONArray();
    /** Device id -> ralsaviaId of the SSO account signed in on it. */
    private static final Map<String, String> ssoDevices = new HashMap<>();
    /** Support messages and reports, by kind. */
    private static final Map<String, JSONArray> kept = new HashMap<>();

    private final ContentServer server;
    private final String name;

    private ApiRoutes(ContentServer server, String name) {
        this.server = server;
        this.name = name;
    }

    static void register(ContentServer server) {
        String[] routes = {"GET projects /projects", "GET project /projects/{projectId}",
                "GET issue /publications/{publicationId}/issues/{issueId}", "GET items /issues/{issueId}/variants/{variantId}/items",
                "GET search /publications/{publicationId}/search", "GET catalog /catalog", "GET channel /channels/{channelId}",
                "GET offers /offers", "GET profile /profile", "GET check /account", "POST ssoLogin /sso/login",
                "POST ssoLogout /sso/accounts/{ralsaviaId}/logout", "POST ssoSync /sso/accounts/{ralsaviaId}/sync",
                "GET syncLogin /sso/sync-login", "GET accountPurchases /accounts/{ralsaviaId}/purchases",
                "GET devicePurchases /devices/{deviceId}/purchases", "POST storePurchases /store-purchases",
                "POST storeTransactions /store-transactions/{id}/purchase", "PUT coupons /coupons",
                "POST support:from,body /support",
                "POST purchaseReports:deviceId /purchase-reports", "POST downloadReports:deviceId /download-reports"};
        for (String route : routes) {
            String[] parts = route.split(" ");
            server.route(parts[0], parts[2].startsWith("/projects") ? parts[2] : "/projects/{projectId}" + parts[2],
                    new ApiRoutes(server, parts[1]));
        }
    }

    @Override
    public Response handle(Request request) throws Exception {
        synchronized (purchases) {
            return answer(request);
        }
    }

    private Response answer(Request request) throws Exception {
        Response denied = SessionRoutes.check(request);
        // The app ensures a session before its GETs and support messages; its other posts name the device.
        if (denied != null && (request.method.equals("GET") || name.startsWith("support"))) {
            return denied;
        }
        Map<String, String> params = request.params;
        JSONObject body = request.json();
        JSONObject catalog = server.readJson("catalog.json");
        JSONArray accounts = ContentServer.array(server.readJson("accounts.json"), "accounts");
        String device = params.containsKey("deviceId") ? params.get("deviceId") : body.optString("deviceId");
        String ralsaviaId = params.containsKey("ralsaviaId") ? params.get("ralsaviaId") : body.optString("ralsaviaId");
        JSONObject account = ContentServer.find(accounts, "ralsaviaId", ralsaviaId);
        JSONArray issues = issues(catalog, params.get("publicationId"), params.get("issueId"), request.query.get("query"));
        switch (name) {
            case "projects":
                return page(ContentServer.array(catalog, "projects"), request, "items");
            case "project":
                return one(ContentServer.find(ContentServer.array(catalog, "projects"), "id", params.get("projectId")));
            case "issue":
            case "items":
                if (issues.length() == 0) {
                    return Response.error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", request.path);
                }
                return name.equals("items") ? page(issues.getJSONObject(0).getJSONArray("pages"), request, "items")
                        : Response.ok(new JSONObject().put("items", issues));
            case "search":
                return Response.ok(new JSONObject().put("items", issues));
            case "catalog":
                for (int i = 0; i < issues.length(); i++) {
                    issues.getJSONObject(i).put("imageUrl", issues.getJSONObject(i).getJSONArray("pages").getJSONObject(0).get("url"));
                }
                return Response.ok(new JSONObject().put("content", new JSONObject().put("entries", issues)));
            case "channel":
                JSONObject channel = ContentServer.find(ContentServer.array(catalog, "channels"), "id", params.get("channelId"));
                return one(channel != null ? channel.put("items", issues(catalog, channel.getString("publicationId"), null, null)) : null);
            case "offers":
                return page(ContentServer.array(catalog, "offers"), request, "items");
            case "profile":
                JSONObject owner = SessionRoutes.owner(request);
                return Response.ok(new JSONObject().put("email", owner.opt("email")).put("anonymous", !owner.has("email")));
            case "check":
                JSONArray list = new JSONArray();
                for (int i = 0; i < accounts.length(); i++) {
                    list.put(new JSONObject().put("email", accounts.getJSONObject(i).get("email"))
                            .put("purchaseDate", accounts.getJSONObject(i).get("purchaseDate")));
                }
                return Response.ok(new JSONObject().put("accounts", list));
            case "ssoLogin":
                account = SessionRoutes.account(server, body);
                if (account == null) {
                    return Response.error(HttpURLConnection.HTTP_UNAUTHORIZED, "INVALID_CREDENTIALS", "Invalid Credentials");
                }
                ssoDevices.put(device, account.getString("ralsaviaId"));
                return account(account, true);
            case "ssoLogout":
                boolean signedIn = ralsaviaId.equals(ssoDevices.get(device)) && ssoDevices.remove(device) != null;
                return Response.ok(new JSONObject().put("result", signedIn));
            case "ssoSync":
                return ralsaviaId.equals(ssoDevices.get(device)) ? account(account, true) : invalid(ralsaviaId);
            case "syncLogin":
                List<String> legacy = Arrays.asList(String.valueOf(request.query.get("legacyDeviceIds")).split(","));
                for (int i = 0; i < accounts.length(); i++) {
                    JSONArray ids = ContentServer.array(accounts.getJSONObject(i), "legacyDeviceIds");
                    for (int j = 0; j < ids.length(); j++) {
                        if (legacy.contains(ids.getString(j))) {
                            return account(accounts.getJSONObject(i), false);
                        }
                    }
                }
                return Response.ok(new JSONObject());
            case "accountPurchases":
                if (account == null) {
                    return invalid(ralsaviaId);
                }
                // falls through: the account's purchases
            case "devicePurchases":
            case "storePurchases":
                JSONArray found = new JSONArray();
                for (int i = 0; i < purchases.length(); i++) {
                    JSONObject purchase = purchases.getJSONObject(i);
                    if (purchase.optString("deviceId").equals(device) || (account != null && purchase.optString("ralsaviaId").equals(ralsaviaId))) {
                        found.put(purchase);
                    }
                }
                return page(found, request, "transactions");
            case "storeTransactions":
            case "coupons":
                String code = name.equals("coupons") ? body.optString("couponCode") : params.get("id");
                String issueId = catalog.getJSONObject(name).optString(code, null);
                if (issueId == null) {
                    return Response.error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", "Unknown " + code);
                }
                JSONObject purchase = new JSONObject().put("code", code).put("issueId", issueId).put("deviceId", device)
                        .put("ralsaviaId", account != null ? ralsaviaId : null);
                purchases.put(purchase);
                return Response.ok(new JSONObject().put("transactions", new JSONArray().put(purchase)));
            default:
                String[] kind = name.split("[:,]");
                for (int i = 1; i < kind.length; i++) {
                    if (body.optString(kind[i]).isEmpty()) {
                        return Response.error(HttpURLConnection.HTTP_BAD_REQUEST, "MISSING_FIELD", "No " + kind[i]);
                    }
                }
                if (!kept.containsKey(kind[0])) {
                    kept.put(kind[0], new JSONArray());
                }
                kept.get(kind[0]).put(body);
                return Response.ok(new JSONObject().put("id", kept.get(kind[0]).length()));
        }
    }

    /** The issues, as the API serves them, of the publication with this issue id and the words of the text in the title (each when given). */
    private static JSONArray issues(JSONObject catalog, String publicationId, String issueId, String text) throws Exception {
        JSONArray found = new JSONArray();
        JSONArray publications = ContentServer.array(catalog, "publications");
        for (int i = 0; i < publications.length(); i++) {
            JSONObject publication = publications.getJSONObject(i);
            JSONArray issues = ContentServer.array(publication, "issues");
            for (int j = 0; j < issues.length(); j++) {
                JSONObject issue = issues.getJSONObject(j);
                if (named(publication, "id", publicationId) && named(issue, "issueId", issueId)
                        && (text == null || titled(issue, text))) {
                    found.put(CatalogRoutes.issueJson(publication, issue));
                }
            }
        }
        return found;
    }

    /** Whether the issue's title holds each word of the text, in any case. */
    private static boolean titled(JSONObject issue, String text) {
        for (String word : text.toLowerCase().split("\\s+")) {
            if (!issue.optString("title").toLowerCase().contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static boolean named(JSONObject json, String idKey, String wanted) {
        return wanted == null || wanted.equals(json.optString(idKey));
    }

    private static Response one(JSONObject json) throws Exception {
        return json != null ? Response.ok(json) : Response.error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", "Not found");
    }

    /** The items from startIndex on, itemsPerPage (or PAGE_SIZE) of them, with the total and the count. */
    private static Response page(JSONArray all, Request request, String key) throws Exception {
        int start = request.query.containsKey("startIndex") ? Integer.parseInt(request.query.get("startIndex")) : 0;
        int size = request.query.containsKey("itemsPerPage") ? Integer.parseInt(request.query.get("itemsPerPage")) : 0;
        JSONArray items = new JSONArray();
        for (int i = start; i < all.length() && items.length() < (size > 0 ? size : PAGE_SIZE); i++) {
            items.put(all.get(i));
        }
        return Response.ok(new JSONObject().put(key, items).put("totalItems", all.length()).put("itemsCount", items.length()));
    }

    private static Response account(JSONObject account, boolean sso) throws Exception {
        return Response.ok(new JSONObject().put("purchaseDetails", new JSONObject().put("identifier", account.get("email"))
                .put("ralsaviaId", account.get("ralsaviaId")).put("sso", sso)));
    }

    private static Response invalid(String ralsaviaId) throws Exception {
        return Response.error(HttpURLConnection.HTTP_BAD_REQUEST, "INVALID_RALSAVIA_ID", "Unknown ralsaviaId " + ralsaviaId);
    }
}
