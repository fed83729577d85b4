/*
 * Feeds a list with one message row per element of a JSON array. getView inflates message_item
 * only when no recycled row is passed in, and caches that row's child views in a ViewHolder stored
 * as its tag. It then fills the sender, title, body, time and thumbnail from the element, hiding
 * each text view whose field is absent. Thumbnails load through the shared Global image loader.
 * Every row reports the same view type, which comes from the section count given to the
 * constructor.
 */
package com.beltetix.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetix.android.Global;
import com.beltetix.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Static, so all instances share it, and each constructor replaces it with an inflater from
     * its own activity.
     */
    private static LayoutInflater inflater = null;
    private final JSONArray data;
    private final int itemType;
    private int sections = 0;

    public MessagesAdapter(Activity a, int viewSections, JSONArray items) {
        activity = a;
        data = items;
        sections = viewSections;
        // Every row uses this single type. With viewSections of 3 it is 2, which lies inside the 0
        // to sections-1 range that getViewTypeCount allows, so viewSections must be at least 1.
        itemType = sections - 1;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public int getItemViewType(int position) {
        return itemType;
    }

    @Override
    public int getViewTypeCount() {
        return sections;
    }

    @Override
    public Object getItem(int position) {
        try {
            // An out-of-range position or an element that is not an object yields an empty object
            // instead of an exception.
            return data.getJSONObject(position);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a newly inflated row needs its children looked up; a recycled row already carries
        // its ViewHolder as its tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.message_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.tvFrom = (TextView) convertView.findViewById(R.id.tvFrom);
            viewHolder.tvSubject = (TextView) convertView.findViewById(R.id.tvSubject);
            viewHolder.tvBody = (TextView) convertView.findViewById(R.id.tvBody);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            viewHolder.ivThumb = convertView.findViewById(R.id.ivThumb);

            convertView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        try {

            final JSONObject jsonObject = data.getJSONObject(position);

            if (jsonObject.has("fromName")) {
                // optString returns a JSON null as the text "null", so that case hides the sender
                // just as a missing key does.
                if (!jsonObject.optString("fromName", "").equals("null")) {
                    holder.tvFrom.setVisibility(View.VISIBLE);
                    holder.tvFrom.setText(jsonObject.getString("fromName"));
                } else {
                    holder.tvFrom.setVisibility(View.GONE);
                }
            } else {
                holder.tvFrom.setVisibility(View.GONE);
            }

            if (jsonObject.has("title")) {
                holder.tvSubject.setText(jsonObject.optString("title"));
                holder.tvSubject.setVisibility(View.VISIBLE);
                holder.tvSubject.setSingleLine(true);
            } else {
                holder.tvSubject.setVisibility(View.GONE);
            }

            if (jsonObject.has("body")) {
                holder.tvBody.setText(jsonObject.optString("body"));
                holder.tvBody.setVisibility(View.VISIBLE);
                holder.tvBody.setMaxLines(2);
            } else {
                holder.tvBody.setVisibility(View.GONE);
            }

            // A missing date falls back to the empty string, so an absent date and an empty one
            // both hide the time view.
            if (!jsonObject.optString("date","").equals("")) {
                holder.tvTime.setText(jsonObject.getString("date"));
                holder.tvTime.setVisibility(View.VISIBLE);
            } else {
                holder.tvTime.setVisibility(View.GONE);
            }

            if (jsonObject.has("userImg")) {
                Global.imageLoader.displayImage(jsonObject.optString("userImg"), holder.ivThumb);
            } else {
                // An empty address cancels the previous message's load and clears the image.
                Global.imageLoader.displayImage(null, holder.ivThumb);
            }


        } catch (Exception e) {
            // After a failure, the views not yet set keep whatever the recycled row showed before.
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holds the row's child views so that rebinding a recycled row does not repeat findViewById.
     */
    static class ViewHolder {
        TextView tvFrom;
        TextView tvSubject;
        TextView tvBody;
        TextView tvTime;
        public ImageView ivThumb;
    }
}
