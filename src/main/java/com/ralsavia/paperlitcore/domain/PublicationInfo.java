/*
 * One configured publication's id and name, read once at construction.
 */
package com.ralsavia.paperlitcore.domain;

import org.json.JSONObject;

/**
 * A publication the app knows: {"id": ..., "name": ...}.
 */
public class PublicationInfo {

    private final String id;
    private final String name;

    public PublicationInfo(JSONObject json) {
        this.id = json.optString("id", null);
        // The name defaults to "" while the id defaults to null, so name lookups never meet a null
        // name.
        this.name = json.optString("name", "");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
