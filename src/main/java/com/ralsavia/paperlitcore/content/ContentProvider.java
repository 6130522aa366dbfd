/*
 * Builds the app's publication list once from the configuration's JSON and hands it out through a
 * PublicationRepository, which keeps the list's order so that positions stay stable for the
 * provider's lifetime.
 */
package com.ralsavia.paperlitcore.content;

import com.ralsavia.paperlitcore.configuration.AppConfiguration;
import com.ralsavia.paperlitcore.domain.PublicationInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Content access; the publications come from the configuration's "publications" array.
 */
public class ContentProvider {

    private final PublicationRepository repository;

    public ContentProvider(AppConfiguration configuration) {
        List<PublicationInfo> publications = new ArrayList<>();
        // optJSONArray yields null when the key is missing or is not an array, so such a
        // configuration gives an empty repository rather than an error.
        JSONArray entries = configuration.getJsonConfiguration().optJSONArray("publications");
        if (entries != null) {
            for (int i = 0; i < entries.length(); i++) {
                // Entries that are not JSON objects are skipped, so a position in the repository
                // can differ from the position in the configuration array.
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null) {
                    publications.add(new PublicationInfo(entry));
                }
            }
        }
        this.repository = new PublicationRepository(publications);
    }

    public PublicationRepository getRepository() {
        return repository;
    }
}
