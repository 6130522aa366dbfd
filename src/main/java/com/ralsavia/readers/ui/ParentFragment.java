package com.ralsavia.readers.ui;

import android.support.v4.app.Fragment;

/**
 * A reader fragment that holds other reader components.
 */
public class ParentFragment extends Fragment {
}
