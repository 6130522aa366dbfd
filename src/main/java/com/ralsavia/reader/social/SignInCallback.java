/*
 * The three outcomes of a sign-in attempt. GplusSignInProvider delivers each of them on the main
 * thread.
 */
package com.ralsavia.reader.social;

import org.json.JSONObject;

/**
 * Result of a sign-in. A success carries "name", "authToken" and "profileImageUrl".
 */
public interface SignInCallback {

    void onSignInSuccess(JSONObject result);

    void onSignInFailure(JSONObject result);

    void onSignInCancelled();
}
