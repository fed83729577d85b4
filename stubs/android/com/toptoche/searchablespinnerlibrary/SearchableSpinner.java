package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Stand-in for the searchable spinner library (not served by the registry): a spinner that starts
 * with nothing picked and tells its listener only about items that are picked, by the user or by
 * the calls below, never about the first item a plain spinner selects by itself.
 */
public class SearchableSpinner extends AppCompatSpinner {
    private OnItemSelectedListener listener;
    private boolean picked;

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
        picked = false;
        super.setAdapter(adapter);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener l) {
        listener = l;
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (picked && listener != null) {
                    listener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (listener != null) {
                    listener.onNothingSelected(parent);
                }
            }
        });
    }

    @Override
    public void setSelection(int position) {
        pick(position);
        super.setSelection(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        pick(position);
        super.setSelection(position, animate);
    }

    public void onSearchableItemClicked(Object item, int position) {
        setSelection(position);
    }

    /** Back to nothing picked: the listener hears nothing until the next pick. */
    public void clearSelection() {
        picked = false;
    }

    private void pick(int position) {
        boolean unchanged = position == getSelectedItemPosition();
        picked = position >= 0 && getAdapter() != null && position < getAdapter().getCount();
        // A spinner reports only changes; picking the item it already shows is a pick all the same.
        if (picked && unchanged && listener != null) {
            listener.onItemSelected(this, getSelectedView(), position, getAdapter().getItemId(position));
        }
    }
}
