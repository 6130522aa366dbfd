/*
 * A TextView subclass with only the inflation constructor, so it can be created from layout XML.
 */
package com.ralsavia.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view of the reader panels; the panels colour it through TextStyler.
 */
public class PPTextView extends TextView {

    public PPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
