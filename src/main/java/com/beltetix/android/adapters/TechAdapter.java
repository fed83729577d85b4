/*
 * Array adapter that shows technician names and keeps their JSON objects beside them, so position
 * i in the shown list and in array refer to the same record.
 */
package com.beltetix.android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechAdapter extends ArrayAdapter<String> {
    private LayoutInflater inflater = null;
    JSONArray array = new JSONArray();
    public TechAdapter(Activity a, int textViewResourceId) {
        super(a, textViewResourceId, new ArrayList<String>());
        inflater = a.getLayoutInflater();
    }

    public JSONObject getJsonObject(int position) {
        return array.optJSONObject(position);
    }

    public void addJsonArray(JSONArray newArray){
        // The old names and old array are replaced, not extended. A missing technicianName shows
        // as an empty string.
        clear();
        array = newArray;
        for (int i = 0; i < array.length(); i++) {
            add(array.optJSONObject(i).optString("technicianName",""));
        }
        notifyDataSetChanged();
    }
}
