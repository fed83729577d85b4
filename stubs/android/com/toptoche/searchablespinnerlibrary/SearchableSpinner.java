/*
 * Stand-in for the searchable spinner library (not served by the registry): a spinner that tells
 * its listener about each item that is picked, by the user or by the calls below, once and at
 * once. Until an item is picked, the item a plain spinner selects by itself (its first item, or
 * the one it lands on when its data changes) is reported as nothing selected.
 */
package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

public class SearchableSpinner extends AppCompatSpinner {
    private OnItemSelectedListener listener;
    private boolean picked;

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The item layout is the one the adapter was built with; the spinner's own list uses it too. */
    public void setAdapter(SpinnerAdapter adapter, int itemLayout) {
        picked = false;
        super.setAdapter(adapter);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener l) {
        listener = l;
        super.setOnItemSelectedListener(l == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!picked) {
                    l.onNothingSelected(parent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                l.onNothingSelected(parent);
            }
        });
    }

    @Override
    public void setSelection(int position) {
        boolean pick = getAdapter() != null && position >= 0 && position < getAdapter().getCount();
        picked |= pick;
        super.setSelection(position);
        if (pick && listener != null) {
            listener.onItemSelected(this, getSelectedView(), position, getAdapter().getItemId(position));
        }
    }

    public void onSearchableItemClicked(Object item, int position) {
        setSelection(position);
    }

    /** Each pick is reported when it is made, so no earlier pick is left to report. */
    public void clearSelection() {
        picked = false;
    }
}
