/*
 * Base for RecyclerView adapters whose data is a JSONArray of objects. Subclasses supply the view
 * holders and binding and read rows through getItem. Every mutator changes the array and then asks
 * the view to refresh.
 */
package com.beltetix.android.adapters;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RecyclerJSONArrayAdapter<VH extends RecyclerView.ViewHolder>  extends RecyclerView.Adapter<VH> {

    private JSONArray items;

    public RecyclerJSONArrayAdapter() {
        super();
        items = new JSONArray();
        setHasStableIds(false);
    }

    public void add(JSONObject objToInsert) {
        items.put(objToInsert);
        notifyDataSetChanged();
    }

    public void addAll(JSONArray it) {
        try {
            for (int i = 0; i < it.length(); i++)
                items.put(it.getJSONObject(i));
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void replace(JSONArray it) {
        // The adapter keeps the caller's array itself, so later changes the caller makes to it
        // show up here.
        items = it;
        notifyDataSetChanged();
    }

    public void add(int loc, JSONObject objToInsert) {
        try {
            // put with an index overwrites the entry already there instead of shifting later
            // entries, and an index past the end pads the gap with nulls.
            items.put(loc, objToInsert);
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getItem(int loc) {
        // Returns null for an out-of-range position or an entry that is not an object.
        return items.optJSONObject(loc);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.length();
    }

    public void remove(int loc) {
        items.remove(loc);
        notifyItemRemoved(loc);
    }

}
