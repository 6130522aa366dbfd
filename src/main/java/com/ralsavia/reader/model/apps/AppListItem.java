/*
 * Immutable record of one app: its display name plus the Firebase URL, project id and bundle id
 * that locate its content, all fixed at construction and exposed only through getters.
 */
package com.ralsavia.reader.model.apps;

/**
 * One app of the list shown after sign-in: its name and where its content lives.
 */
public class AppListItem {

    private final String name;
    private final String firebaseUrl;
    private final String projectId;
    private final String bundleId;

    public AppListItem(String name, String firebaseUrl, String projectId, String bundleId) {
        this.name = name;
        this.firebaseUrl = firebaseUrl;
        this.projectId = projectId;
        this.bundleId = bundleId;
    }

    public String getName() {
        return name;
    }

    public String getFirebaseUrl() {
        return firebaseUrl;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getBundleId() {
        return bundleId;
    }
}
