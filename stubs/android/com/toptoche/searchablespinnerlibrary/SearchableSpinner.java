package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Stand-in for the searchable spinner library (not served by the registry): a spinner that tells
 * its listener about each item that is picked, by the user or by the calls below, once and at
 * once, and never about the items a plain spinner selects by itself (its first item, or the one it
 * lands on when its data changes).
 */
public class SearchableSpinner extends AppCompatSpinner {
    private OnItemSelectedListener listener;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The item layout is the one the adapter was built with; the spinner's own list uses it too. */
    public void setAdapter(SpinnerAdapter adapter, int itemLayout) {
        super.setAdapter(adapter);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener l) {
        listener = l;
        super.setOnItemSelectedListener(l == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                l.onNothingSelected(parent);
            }
        });
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        picked(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        super.setSelection(position, animate);
        picked(position);
    }

    public void onSearchableItemClicked(Object item, int position) {
        setSelection(position);
    }

    /** Each pick is reported when it is made, so no earlier pick is left to report. */
    public void clearSelection() {
    }

    private void picked(int position) {
        if (listener != null && getAdapter() != null && position >= 0 && position < getAdapter().getCount()) {
            listener.onItemSelected(this, getSelectedView(), position, getAdapter().getItemId(position));
        }
    }
}
