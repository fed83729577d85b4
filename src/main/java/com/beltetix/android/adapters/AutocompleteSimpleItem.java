/*
 * Offers plain-text title suggestions for an autocomplete field, one line per item. Each search
 * scans allItems for titles that contain the typed text regardless of case. publishResults then
 * loads the matches into the adapter's own list and into items, which getView reads by position. A
 * pass with no matches, or a null constraint, leaves the previous suggestions showing.
 */
package com.beltetix.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Title suggestions, capped at 150 per pass; allItems is the fixed source every search runs over.
 */
public class AutocompleteSimpleItem extends ArrayAdapter<JSONObject> implements Filterable {
	private LayoutInflater 				inflater 	= null;
	private final LinkedList<JSONObject> 	allItems;
	private LinkedList<JSONObject> 			items;
	public AutocompleteSimpleItem(final Activity activity, final LinkedList<JSONObject> items) {
		super(activity, 0, items);
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = new LinkedList<JSONObject>(items);
		this.allItems = new LinkedList<JSONObject>(items);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			convertView = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		}
		final TextView tvName = (TextView)convertView.findViewById(android.R.id.text1);
		try{
			// A position past the end of items leaves the row's text unchanged.
			if(position < items.size()){
	            tvName.setText(items.get(position).optString("title"));
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

		@Override
		public String convertResultToString(Object resultValue) {
			// The picked item's title goes into the field; an item without "title" gives "".
			return ((JSONObject) resultValue).optString("title");
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			List<JSONObject> tempValues = new LinkedList<JSONObject>();
			if (constraint != null) {
				try{
					for (final JSONObject jtemp : allItems) {
						// The cap is tested per item instead of ending the loop, so the scan still
						// walks all of allItems; with 400 matches, only the first 150 in source
						// order are kept.
						if (jtemp.optString("title").toLowerCase().contains(constraint.toString().toLowerCase())
								&& tempValues.size() < 150) {
							tempValues.add(jtemp);
						}
					}	
				}catch(Exception e){
					
				}
				filterResults.values = tempValues;
				filterResults.count = tempValues.size();
			}
			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence contraint, FilterResults results) {
			if (results != null && results.count > 0) {
				final List<JSONObject> lstItemFiltered = (LinkedList<JSONObject>) results.values;
				clear();
				Iterator<JSONObject> i = lstItemFiltered.iterator();
				while (i.hasNext()) {
					final JSONObject jtemp = i.next();
					// getCount counts the base list, which clear just emptied, so this second
					// check also stops at 150 entries.
					if(getCount() < 150){
						add(jtemp);
					}
				}
				// items takes the result list itself, which performFiltering already capped at
				// 150, so it matches the base list's length.
				items = (LinkedList<JSONObject>) lstItemFiltered;
				notifyDataSetChanged();				
			}
		}
		};
	}
}
