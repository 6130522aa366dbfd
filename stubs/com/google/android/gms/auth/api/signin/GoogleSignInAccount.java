// Stand-in for Google sign-in's account (Google Play services).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String displayName;
    private final String idToken;
    private final String photoUrl;

    GoogleSignInAccount(String displayName, String idToken, String photoUrl) {
        this.displayName = displayName;
        this.idToken = idToken;
        this.photoUrl = photoUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    /**
     * This returns a String, whereas Play services' GoogleSignInAccount.getPhotoUrl returns an
     * android.net.Uri.
     */
    public String getPhotoUrl() {
        return photoUrl;
    }
}
