// Stand-in for com.google.android.gms.common.SignInButton of Google Play services, which is not on
// the class path here. A plain stand-in: a button showing the words "Sign in".
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Play services' SignInButton extends FrameLayout, not Button.
 */
public class SignInButton extends Button {

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in");
    }
}
