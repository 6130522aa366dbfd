/*
 * Keeps at most one loading-error dialog with a retry button; show dismisses any earlier dialog
 * first, and dismiss also forgets a dialog that has already closed.
 */
package com.ralsavia.paperlitsp.presentation.view.component;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.ralsavia.android.otdergi.R;

/**
 * Shows one retry dialog at a time.
 */
public class DialogManager {

    public interface DialogListener {
        void onRetry();
    }

    /**
     * Set by show and cleared by dismiss or by the retry button; a cancel leaves it set until the
     * next dismiss.
     */
    private AlertDialog dialog;

    /**
     * Replaces a dialog that is still showing. Nothing is shown for a missing or finishing activity.
     */
    public void show(final Activity activity, final DialogListener listener) {
        dismiss();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.g3_loading_error_message)
                .setCancelable(true)
                .setPositiveButton(R.string.g3_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // Cleared before onRetry, so the manager already holds no dialog when the
                        // listener runs.
                        dialog = null;
                        if (listener != null) {
                            listener.onRetry();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            // A dialog closed by its cancel button still occupies the field; only a dialog that is
            // still showing gets dismissed.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
