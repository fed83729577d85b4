/*
 * Feeds an autocomplete dropdown from a list of JSON objects and draws each suggestion as an
 * optional title plus an optional image. The constructor keeps two copies of the given list.
 * allItems is never replaced and is what every search scans. items holds the latest non-empty
 * match list and is what getView reads rows from by position. A filter pass matches "title"
 * without regard to case, then publishResults rebuilds the adapter's own list and swaps items; a
 * pass with no matches leaves the previous suggestions in place.
 */
package com.beltetix.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetix.android.Global;
import com.beltetix.android.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AutocompleteAdapter extends ArrayAdapter<JSONObject> implements Filterable {
	private LayoutInflater 				inflater 	= null;
	private final LinkedList<JSONObject> 	allItems;
	private LinkedList<JSONObject> 			items;
	public AutocompleteAdapter(final Activity activity, final LinkedList<JSONObject> items) {
		super(activity, 0, items);
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// super keeps the caller's list as its backing store, so the clear and add calls in
		// publishResults change that list, while these two copies stay independent of it.
		this.items = new LinkedList<JSONObject>(items);
		this.allItems = new LinkedList<JSONObject>(items);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			// A row is inflated only when no recycled view is offered; every field below is set on
			// each call because a recycled row may still carry another item's visibility.
			convertView = inflater.inflate(R.layout.list_item_trip_technician, parent, false);
		}
		final TextView tvName = (TextView)convertView.findViewById(R.id.tvName);
		final ImageView imgTechnician = (ImageView)convertView.findViewById(R.id.imgTechnician);
		JSONObject row;
		try{
			row=items.get(position);
				// optString renders a JSON null as the text "null", so a title sent as null, or
				// none, hides the name line.
				if(!row.optString("title","null").equals("null")){
					tvName.setVisibility(View.VISIBLE);
	                tvName.setText(row.getString("title"));
				}else{
					tvName.setVisibility(View.GONE);
				}
				if(row.has("imageUrl")){
					Global.imageLoader.displayImage(row.optString("imageUrl"), imgTechnician);
					imgTechnician.setVisibility(View.VISIBLE);
				}else{
					imgTechnician.setVisibility(View.GONE);
				}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Padding is applied in code on every bind, so recycled rows get it too.
		int padding_item = inflater.getContext().getResources().getDimensionPixelSize(R.dimen.padding_item);
		convertView.setPadding(padding_item, padding_item, padding_item, padding_item);
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

		@Override
		public String convertResultToString(Object resultValue) {
				// This is the text written into the field when a suggestion is picked; an item
				// without "title" logs the exception and yields "".
				try {
					return ((JSONObject) resultValue).getString("title");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return "";
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			List<JSONObject> tempValues = new LinkedList<JSONObject>();
			// A null constraint leaves values null and count 0, which publishResults treats as no
			// change.
			if (constraint != null) {
				try{
					for (final JSONObject jtemp : allItems) {
						// An item without "title" reads as an empty title.
						if (jtemp.optString("title").toLowerCase().contains(constraint.toString().toLowerCase())) {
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
			// Zero matches keep the old list rather than emptying the dropdown; typing "zz" with
			// nothing matching still shows the last matches.
			if (results != null && results.count > 0) {
				final List<JSONObject> lstItemFiltered = (LinkedList<JSONObject>) results.values;
				clear();
				Iterator<JSONObject> i = lstItemFiltered.iterator();
				while (i.hasNext()) {
					final JSONObject jtemp = i.next();
					try {
						Log.d("resultitem",jtemp.getString("title"));
					} catch (JSONException e) {}
					add(jtemp);
				}
				// items is swapped after the adds so that getView's positions index the same
				// matches the base list now holds.
				items = (LinkedList<JSONObject>) lstItemFiltered;
				notifyDataSetChanged();				
			}
		}
		};
	}
}
