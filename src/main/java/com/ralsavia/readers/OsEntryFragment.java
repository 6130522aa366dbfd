package com.ralsavia.readers;

import android.support.v4.app.Fragment;

/**
 * A fragment showing one entry of a reader panel.
 */
public class OsEntryFragment extends Fragment {
}
