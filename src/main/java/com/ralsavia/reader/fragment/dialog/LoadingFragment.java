/*
 * Builds a progress dialog whose message is the loading string and returns it for the fragment to
 * show.
 */
package com.ralsavia.reader.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ralsavia.paperlitcore.R;

/**
 * Loading indicator shown while an issue is being opened.
 */
public class LoadingFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Indeterminate, so the dialog shows a spinner rather than a percentage, since no progress
        // amount is ever reported.
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.sp_loading));
        return dialog;
    }
}
