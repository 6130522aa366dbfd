// Stand-in for Google sign-in (Google Play services, not on the class path here). A plain stand-in: the account
// is the one its settings name, shared preferences "signin-stand-in" ("name", "token", "image-url"), else the
// configuration's "signin-account-*" values; no name, no account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralsavia.reader.model.AppConfig;

public class GoogleSignIn {

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences settings = context.getSharedPreferences("signin-stand-in", Context.MODE_PRIVATE);
        AppConfig config = AppConfig.getInstance();
        // Play services reads its own stored sign-in. Here a stored name, even an empty one, wins
        // over the configuration's.
        String name = settings.getString("name", config.getValue("signin-account-name"));
        return TextUtils.isEmpty(name) ? null : new GoogleSignInAccount(name,
                settings.getString("token", config.getValue("signin-account-token")),
                settings.getString("image-url", config.getValue("signin-account-image-url")));
    }
}
