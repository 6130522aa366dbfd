/*
 * Bridge command that requests a cached page image for a publication, issue, page number and size.
 * It returns to the page the URL reported by the ImageLoader, not a file path. Arguments arrive as
 * five strings; a missing argument or a failed number parse ends in an error reply.
 */
package com.ralsavia.actions.reader;

import android.content.Context;

import com.ralsavia.reader.bridge.JsCommand;
import com.ralsavia.reader.util.JsCallback;
import com.ralsavia.reader.util.debug.ReaderChecks;
import com.ralsavia.reader.util.loader.ContentLoadCallback;
import com.ralsavia.reader.util.loader.ImageLoader;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class GetCachedPageUrlCommand implements JsCommand {

    @Override
    public void execute(Context context, JSONArray args, JsCallback callback) {
        try {
            String publicationId = args.getString(0); //1 publicationId
            String issueId = args.getString(1); //2 issueId
            // The number arguments must be plain decimal text: "12" parses, while "12px" or ""
            // throw NumberFormatException and are handled below.
            int pageNumber = Integer.parseInt(args.getString(2)); // 3 pageNumber
            int width = Integer.parseInt(args.getString(3));//4 width
            int height = Integer.parseInt(args.getString(4));//5 height
            // The item ID is always passed as an empty string here.
            loadCachedPageUrl(publicationId, issueId, "", pageNumber, width, height, callback);
        } catch (JSONException e) {
            callback.error("Json Error");
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            callback.error("Wrong parameters");
            // The bad input is flagged through ReaderChecks after the page has already received
            // its error.
            ReaderChecks.check(false, "Wrong int parameters requesting a cached page url");
        }

    }

    /**
     * Loads a cached page and returns a URL for it by means of the callback.
     *
     * @param publicationId
     * @param issueId
     * @param itemId
     * @param pageNumber
     * @param width
     * @param height
     * @param callback
     */
    private void loadCachedPageUrl(String publicationId, String issueId, String itemId, int pageNumber, int width, int height, JsCallback callback) {

        ContentLoadCallback loadCallback = new ContentLoadCallback() {

            @Override
            public void onLoaded(String url, File file) {
                // Only the URL goes back to the page; the loaded File is ignored.
                callback.success(url);
            }

            @Override
            public void onError(String slug, Exception ex) {
                String message = null;
                if (ex != null) {

                    message = ex.getMessage();
                }
                // The message is null when the loader supplies no exception.
                callback.error(message);

            }
        };
        ImageLoader.getInstance().loadPage(publicationId, issueId, itemId, pageNumber, width, height, loadCallback);
    }
}
