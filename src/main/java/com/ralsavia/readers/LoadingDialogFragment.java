/*
 * Shows a frameless loading dialog whose body is a single text label. When attached to a
 * ReaderActivity whose content loader has already finished, it dismisses itself right away, so a
 * dialog opened after loading ends does not stay on screen.
 */
package com.ralsavia.readers;

import android.os.Bundle;
import com.ralsavia.reader.ReaderActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LoadingDialogFragment extends android.support.v4.app.DialogFragment {
    public static LoadingDialogFragment newInstance() {
        return new LoadingDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.ralsavia.paperlitcore.R.layout.dialog_loading_body, container, false);
        TextView tv = view.findViewById(com.ralsavia.paperlitcore.R.id.tv_dialog_loading);
        tv.setText(getResources().getString(com.ralsavia.paperlitcore.R.string.sp_loading));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here in onCreate, before the dialog is built, or it is ignored.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        android.support.v4.app.FragmentActivity activity = getActivity();

        // For any other activity the dialog stays until it is dismissed from outside.
        if (activity instanceof ReaderActivity) {
            if (!((ReaderActivity) activity).getContentLoader().isLoading()) {
                dismiss();
            }
        }
    }
}
