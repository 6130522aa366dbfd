/*
 * Gives the message dialogs their title and message from the fragment's argument bundle, with null
 * standing for a missing bundle or key, and declares the listener that the "no issues" dialog
 * tells how it was closed.
 */
package com.ralsavia.reader.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Base of the message dialogs. The title and the message come from the "title" and "msg"
 * arguments; either may be absent.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Told how the "no issues" dialog was closed.
     */
    public interface NoIssuesDialogListener {

        void onDismissed();

        void onCancelled();
    }

    protected String getTitleArgument() {
        Bundle args = getArguments();
        return args != null ? args.getString("title") : null;
    }

    protected String getMessageArgument() {
        Bundle args = getArguments();
        return args != null ? args.getString("msg") : null;
    }
}
