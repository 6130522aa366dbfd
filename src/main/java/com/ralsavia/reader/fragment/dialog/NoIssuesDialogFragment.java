/*
 * Builds an alert dialog from the base class's title and message arguments and routes the two ways
 * of closing it to an optional listener set through setListener. The listener is a plain field, so
 * a fragment re-created by the framework has none until setListener is called again.
 */
package com.ralsavia.reader.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells the user that no issues were found. Its OK button reports onDismissed to the listener,
 * cancelling (back key, outside touch) reports onCancelled.
 */
public class NoIssuesDialogFragment extends BaseDialogFragment {

    private NoIssuesDialogListener listener;

    public void setListener(NoIssuesDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getTitleArgument();
        // A missing title leaves the dialog without a title, while the message is set even when it
        // is null.
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(getMessageArgument());
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a listener, the OK button leaves closing to the listener and does not
                // dismiss here; without one, the fragment dismisses itself.
                if (listener != null) {
                    listener.onDismissed();
                } else {
                    dismiss();
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled();
        }
    }
}
