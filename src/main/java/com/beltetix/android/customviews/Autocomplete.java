/*
 * Autocomplete text view with the three standard view constructors, so layouts can inflate it with
 * or without a style; it adds no behaviour of its own.
 */
package com.beltetix.android.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class Autocomplete extends AppCompatAutoCompleteTextView{
    public Autocomplete(Context context) {
        super(context);
    }

    public Autocomplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Autocomplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
