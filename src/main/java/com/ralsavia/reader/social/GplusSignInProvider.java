/*
 * Signs a user in from the Google account that Google Sign-In last remembered on the device. It
 * builds a JSON result and posts it to the caller's callback on the main thread. signIn answers
 * only the callback it is given. signOut clears the stored result and tells every callback
 * registered through addCallback that sign-in was cancelled.
 */
package com.ralsavia.reader.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.ralsavia.reader.ReaderApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in the account of Google sign-in; with no account, sign-in fails. Answers arrive on the
 * main thread.
 */
public class GplusSignInProvider {

    /**
     * A copy-on-write list, so signOut can iterate it on the main thread while callbacks are added
     * or removed on other threads.
     */
    private final List<SignInCallback> callbacks = new CopyOnWriteArrayList<SignInCallback>();
    private JSONObject signedInAccount;

    public void addCallback(SignInCallback callback) {
        // Registering the same callback twice keeps one entry, so it hears each sign-out only
        // once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(SignInCallback callback) {
        callbacks.remove(callback);
    }

    public void signIn(Context context, final SignInCallback callback) {
        // Only the remembered account is read, and no sign-in screen is shown.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        final JSONObject result = new JSONObject();
        try {
            if (account == null) {
                result.put("error", "no account to sign in");
                Log.i("Ralsavia", "GplusSignInProvider.signIn - no account configured");
                ReaderApp.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSignInFailure(result);
                    }
                });
                return;
            }
            result.put("name", account.getDisplayName());
            // A missing token or photo becomes an empty string, so "authToken" and
            // "profileImageUrl" are always present in a success.
            result.put("authToken", valueOrEmpty(account.getIdToken()));
            result.put("profileImageUrl", valueOrEmpty(account.getPhotoUrl()));
        } catch (JSONException e) {
            Log.e("Ralsavia", "GplusSignInProvider.signIn - cannot build the result", e);
            return;
        }
        // The result is stored before the post, so it counts as signed in even before the callback
        // runs.
        signedInAccount = result;
        ReaderApp.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onSignInSuccess(result);
            }
        });
    }

    /**
     * Forgets the signed-in account; the registered callbacks see the sign-in withdrawn.
     */
    public void signOut(Context context, SignOutCallback callback) {
        signedInAccount = null;
        ReaderApp.runOnMain(new Runnable() {
            @Override
            public void run() {
                for (SignInCallback registered : callbacks) {
                    registered.onSignInCancelled();
                }
            }
        });
    }

    /**
     * The stand-in signs in without starting an activity, so no result is ever pending here.
     */
    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d("Ralsavia", "GplusSignInProvider.handleActivityResult - ignored request " + requestCode
                + ", signed in: " + (signedInAccount != null));
    }

    private static String valueOrEmpty(String value) {
        return value != null ? value : "";
    }
}
