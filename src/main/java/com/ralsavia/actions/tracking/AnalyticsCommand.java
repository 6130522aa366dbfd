/*
 * Bridge command that routes analytics calls from the page to the injected Tracker, choosing the
 * path by the form of the first argument, the category. A category with no dash or underscore is
 * tracked as an action, with the second argument as its parameters. Otherwise the category's ID is
 * looked up. Categories beginning with "analytics" build a state label from string resources; all
 * others track an action using the looked-up ID. A missing argument answers with the JSON error
 * and skips the success reply.
 */
package com.ralsavia.actions.tracking;

import android.content.Context;
import android.content.res.Resources;

import com.ralsavia.actions.ActionsInjector;
import com.ralsavia.paperlitcore.R;
import com.ralsavia.reader.bridge.JsCommand;
import com.ralsavia.reader.tracking.Tracker;
import com.ralsavia.reader.util.JsCallback;

import org.json.JSONArray;
import org.json.JSONException;

public class AnalyticsCommand implements JsCommand {

    Tracker tracker;

    public AnalyticsCommand() {
        ActionsInjector.inject(this);
    }

    @Override
    public void execute(Context context, JSONArray args,
                  JsCallback callback) {
        run(context, args, callback);
    }


    private void run(Context context, JSONArray args, JsCallback callback) {
        try {
            String category = args.getString(0);
            // Example: "pageview" takes this branch and needs args[1], while
            // "edicola_archivio_open" or "analytics-open-thumbnails" go to the else branch.
            if (!category.contains("-") && !category.contains("_")) {
                String params = args.getString(1);
                tracker.trackAction(category, params);
            } else {
                // getCategoryId runs for every category containing a dash or underscore, before
                // the analytics check below.
                String idCategory = tracker.getCategoryId(category);
                String params = null;
                // For these two categories args[1] is the edition, which replaces every
                // "{edition}" placeholder in the ID. For example, an ID "x/{edition}" with edition
                // "2" becomes "x/2".
                if (category.equals("edicola_arretrati_open") || category.equals("edicola_archivio_open")) {
                    params = args.getString(1);
                    idCategory = idCategory.replace("{edition}", params);
                }

                // startsWith is case-sensitive while the three checks below ignore case, so
                // "Analytics-open-thumbnails" falls to trackAction. An "analytics" category
                // matching none of the three tracks nothing but still gets success.
                if (category.startsWith("analytics")) {
                    if (category.equalsIgnoreCase("analytics-open-thumbnails")) {
                        // The remaining arguments are, in order, publication ID, issue ID and then
                        // the section or page number where one is needed.
                        this.trackOpenThumbnails(context, args.getString(1), args.getString(2));
                    }
                    if (category.equalsIgnoreCase("analytics-open-section-thumbnails")) {
                        this.trackOpenSectionThumbnails(context, args.getString(1), args.getString(2), args.getString(3));
                    }
                    if (category.equalsIgnoreCase("analytics-open-page-thumbnails")) {
                        this.trackOpenPageThumbnails(context, args.getString(1), args.getString(2), args.getString(3));
                    }
                } else {
                    tracker.trackAction(category, idCategory);
                }
            }

        } catch (JSONException e) {
            callback.error(e.getMessage());
            // The return keeps success from being sent after the error reply.
            return;
        }
        callback.success("");
    }

    /**
     * Reads the category ID and a label template from resources and fills the {publicationId},
     * {issueId} and {pageNumber} placeholders. String.replace substitutes every occurrence, and a
     * placeholder missing from the template simply has no effect.
     */
    private void trackOpenPageThumbnails(Context context, String publicationId, String issueId, String pageNumber) {

        Resources resources = context.getResources();
        String category = resources.getString(R.string.analytics_open_page_thumbnails_id);
        String label = resources.getString(R.string.analytics_open_page_thumbnails)
                .replace("{publicationId}", publicationId)
                .replace("{issueId}", issueId)
                .replace("{pageNumber}", pageNumber);

        tracker.trackState(category, label);
    }

    /**
     * Same scheme as the page variant, with a {section} placeholder in place of {pageNumber}.
     */
    private void trackOpenSectionThumbnails(Context context, String publicationId, String issueId, String section) {

        Resources resources = context.getResources();
        String category = resources.getString(R.string.analytics_open_section_thumbnails_id);
        String label = resources.getString(R.string.analytics_open_section_thumbnails)
                .replace("{publicationId}", publicationId)
                .replace("{issueId}", issueId)
                .replace("{section}", section);

        tracker.trackState(category, label);
    }

    /**
     * Same scheme with only the publication and issue placeholders, so the third argument is never
     * read.
     */
    private void trackOpenThumbnails(Context context, String publicationId, String issueId) {

        Resources resources = context.getResources();
        String category = resources.getString(R.string.analytics_open_thumbnails_id);
        String label = resources.getString(R.string.analytics_open_thumbnails)
                .replace("{publicationId}", publicationId)
                .replace("{issueId}", issueId);

        tracker.trackState(category, label);

    }


}
