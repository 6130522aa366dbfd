package com.ralsavia.readers.search;

import android.support.v4.app.Fragment;

/**
 * The reader's search panel.
 */
public class SearchFragment extends Fragment {
}
