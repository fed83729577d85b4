/*
 * Supplies part suggestions to an AutoCompleteTextView, each drawn as the part name with its part
 * number in small type beneath. Typed text matches either field without regard to case. allItems
 * is the fixed source every search scans, and items is the latest non-empty result list that
 * getView reads by position; both are public, so other code can read them directly. Touching a row
 * hides the soft keyboard of the given text view, and picking a row writes its "name" into the
 * field.
 */
package com.beltetix.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class AutocompletePartsAdapter extends ArrayAdapter<JSONObject> implements Filterable {
	private LayoutInflater 							inflater 	= null;
	/**
	 * Used only for its window token when hiding the keyboard.
	 */
	private final AutoCompleteTextView 				tvDescr;
	public final LinkedList<JSONObject> 	allItems;
	public LinkedList<JSONObject> 					items;
	public AutocompletePartsAdapter(final Activity activity, final AutoCompleteTextView tvDescr, final LinkedList<JSONObject> items) {
		super(activity, 0, items);
		this.tvDescr = tvDescr;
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
		JSONObject row;
		try{
			// A position past the end of items leaves the row as it was instead of failing.
			if(position < items.size()){
				row=items.get(position);
				// Multi-line with a cap of three lines, so a name that wraps onto two lines still
				// leaves room for the part number line.
				tvName.setSingleLine(false);
				tvName.setMaxLines(3);
	            // Html.fromHtml turns the br into a line break and the small tag into smaller
	            // text; the field values are inserted unescaped.
	            tvName.setText(Html.fromHtml(row.optString("name")+"<br/><small>"+row.optString("part_no")+"</small>"));
	            // Each bind sets a new listener, which replaces the one left on a recycled row.
	            convertView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// hide the keyboard as soon as a suggestion is touched
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(tvDescr.getWindowToken(), 0);
						}
						// Returning false lets the touch carry on to the list, so the row is still
						// selected after the keyboard hides.
						return false;
					}
				});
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
			// A picked item without "name" puts "" into the field.
			return ((JSONObject) resultValue).optString("name");
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			List<JSONObject> tempValues = new LinkedList<JSONObject>();
			if (constraint != null) {
				try{
					for (final JSONObject jtemp : allItems) {
						// An item missing "name" or "part_no" matches on the other field alone.
						if (jtemp.optString("name").toLowerCase().contains(constraint.toString().toLowerCase())
								|| jtemp.optString("part_no").toLowerCase().contains(constraint.toString().toLowerCase())) {
							tempValues.add(jtemp);
						}
					}	
					// Here values and count are set inside the try, so a failure partway through
					// the scan leaves count 0 and publishResults changes nothing.
					filterResults.values = tempValues;
					filterResults.count = tempValues.size();
				}catch(Exception e){
					
				}
				
			}
			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence contraint, FilterResults results) {
			// Zero matches or a null constraint keep the current suggestions on screen.
			if (results != null && results.count > 0) {
				final List<JSONObject> lstItemFiltered = (LinkedList<JSONObject>) results.values;
				clear();
				Iterator<JSONObject> i = lstItemFiltered.iterator();
				while (i.hasNext()) {
					final JSONObject jtemp = i.next();
					add(jtemp);
				}
				// Swapped after the adds so that items and the base list hold the same matches in
				// the same order.
				items = (LinkedList<JSONObject>) lstItemFiltered;
				notifyDataSetChanged();				
			}
		}
		};
	}
}
