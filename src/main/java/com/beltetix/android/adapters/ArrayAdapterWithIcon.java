/*
 * Adds a left icon to each row of the standard dialog item layout; images must hold a drawable id
 * for every position in items.
 */
package com.beltetix.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltetix.android.utils.Utils;

/**
 * A dialog list whose rows show the icon at the same position before their text.
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<String> {
    private final Integer[] images;

    public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images) {
        super(context, android.R.layout.select_dialog_item, items);
        this.images = images;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);
        // images[position] is a drawable resource id, and the zeros leave the other three sides
        // without a drawable.
        textView.setCompoundDrawablesWithIntrinsicBounds(images[position], 0, 0, 0);
        // The gap between icon and text is 12 dp, converted to pixels by Utils.dpToPixel.
        textView.setCompoundDrawablePadding(Utils.dpToPixel(12f, getContext()));
        return view;
    }
}
