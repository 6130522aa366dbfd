package com.ralsavia.readers;

import android.support.v4.app.Fragment;

/**
 * A reader panel fragment.
 */
public class OsFragment extends Fragment {
}
