/*
 * Lists chat messages from a JSONArray, drawing each one as an incoming or outgoing bubble with
 * sender, text, time, avatar and a grid of attachments. Every row is inflated fresh, because the
 * layout depends on the message direction and a recycled view might be the other kind. Names in
 * "photos" and "files" become URLs built with Const prefixes and are shown through
 * GridViewFileAdapter. Tapping an image opens ImagePreviewActivity at that image's place among the
 * filtered images; tapping another file hands its URL to the system viewer. A failure while
 * binding is logged and the view is returned in whatever state it reached.
 */
package com.beltetix.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetix.android.Global;
import com.beltetix.android.ImagePreviewActivity;
import com.beltetix.android.R;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.Utils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessagesAdapter extends BaseAdapter {
	private LayoutInflater 	inflater 		= null;
	/**
	 * Kept by reference, not copied, so changes to the array show up after notifyDataSetChanged.
	 */
	private final JSONArray 	data;
	private final Activity 		activity;
	public ChatMessagesAdapter(final Activity activity, final JSONArray jdata){
		this.activity = activity;
		this.data = jdata;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		try {
			return data.getJSONObject(position);
		} catch (final JSONException e) {
			// A position holding no object yields an empty object instead of throwing.
			return new JSONObject();
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final JSONObject item;
		try {
			item = data.getJSONObject(position);
			// A missing "isReceived" reads as false, so the message is drawn as outgoing.
			if(item.optBoolean("isReceived")){
				convertView = inflater.inflate(R.layout.list_item_chat_message_incoming, parent, false);
			}else{
				convertView = inflater.inflate(R.layout.list_item_chat_message_outgoing, parent, false);
			}
			// The holder is not stored as a tag; it only groups this bind's lookups.
			final ViewHolder holder = new ViewHolder();
			holder.tvMessageFrom = (TextView) convertView.findViewById(R.id.tvMessageFrom);
			holder.tvMessageText = (TextView) convertView.findViewById(R.id.tvMessageText);
			holder.tvMessageTime = (TextView) convertView.findViewById(R.id.tvMessageTime);
			holder.imgUser = (ImageView) convertView.findViewById(R.id.imgUser);
			holder.gvImages = (GridView) convertView.findViewById(R.id.gvImages);
			// An empty name and the text "null" both count as no sender, because optString renders
			// a JSON null as "null".
			if(!item.optString("fromName","").equals("") && !item.optString("fromName","").equals("null")){
				holder.tvMessageFrom.setVisibility(View.VISIBLE);
				holder.tvMessageFrom.setText(item.getString("fromName"));
			}else{
				holder.tvMessageFrom.setVisibility(View.GONE);
			}
			if(!item.optString("body","").equals("") && !item.optString("body","").equals("null")){
				holder.tvMessageText.setVisibility(View.VISIBLE);
				holder.tvMessageText.setText(item.getString("body"));
			}else{
				holder.tvMessageText.setVisibility(View.GONE);
			}
			// The date string is shown exactly as received.
			if(item.has("date")){
				holder.tvMessageTime.setText(item.getString("date"));
				holder.tvMessageTime.setVisibility(View.VISIBLE);
			}else{
				holder.tvMessageTime.setVisibility(View.GONE);
			}
			// With no "userImg" the avatar is left as the layout defines it.
			if(item.has("userImg")){
				Global.imageLoader.displayImage(item.optString("userImg"), holder.imgUser);
			}
			final Vector<String> lstImageUrls = new Vector<String>();
			// A missing "photos" reads as "", which passes this test, splits into one empty name
			// and adds nothing; "AB12,cd34" gives the prefix plus "ab12.jpg" and the prefix plus
			// "cd34.jpg".
			if(!item.optString("photos","").equals("null")){
				final String [] jImages = item.optString("photos").split(",");
				String imgName = null;
				for (final String element : jImages) {
					imgName = element.toLowerCase();
					if(imgName.length() > 0){
						lstImageUrls.add(Const.getNoteImagesPrefix() + imgName + ".jpg");
					}
				}
				if(lstImageUrls.size() > 0){
					final GridViewFileAdapter imagesAdapter = new GridViewFileAdapter(activity,lstImageUrls,holder.gvImages);	
					holder.gvImages.setAdapter(imagesAdapter);
					holder.gvImages.setVisibility(View.VISIBLE);
					holder.gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(final AdapterView<?> parent, final View view, 
						        final int position, final long id) {
							final Intent intent = new Intent(activity, ImagePreviewActivity.class);
							// The tapped URL is mapped to its index in the filtered list, so the
							// preview opens on that image.
							final Vector<String> filteredImages = Utils.filterImages(lstImageUrls);
							intent.putExtra("extra_imgs_uri",filteredImages);
							intent.putExtra("extra_start_position", Utils.getFilteredPosition(filteredImages, lstImageUrls.get(position)));
							activity.startActivity(intent);
				        }
					});
				}
			}
			// Files share gvImages with photos, so the files adapter lists the photos first and its
			// listener opens them in the preview too. File names keep their case, and a missing
			// "parentid" becomes 0.
			if(!item.optString("files","").equals("null")){
				// Seeding with the photo URLs lets this adapter replace the photo adapter set
				// above without dropping the photos.
				final Vector<String> lstFilesUrl = new Vector<String>(lstImageUrls);
				final String [] jImages = item.optString("files").split(",");
				String imgName = null;
				for (final String element : jImages) {
					imgName = element;
					if(imgName.length() > 0){
						// Each name gets the prefix for the message's parentid; "report.pdf"
						// becomes that prefix followed by "report.pdf".
						String fileUrl = Const.getMsgFilesPrefix(item.optInt("parentid"))+imgName;
						lstFilesUrl.add(fileUrl);
						Utils.l(fileUrl);
					}
				}
				// Because the list starts with the photos, this is true whenever photos exist,
				// even when "files" holds no names.
				if(lstFilesUrl.size() > 0){
					final GridViewFileAdapter adapter = new GridViewFileAdapter(activity,lstFilesUrl,holder.gvImages);
					holder.gvImages.setAdapter(adapter);
					holder.gvImages.setVisibility(View.VISIBLE);
					holder.gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(final AdapterView<?> parent, final View view, 
						        final int position, final long id) {
							// images open in the preview, other files in an external viewer
							if(adapter.getItem(position).toString().endsWith(".jpg") || adapter.getItem(position).toString().endsWith(".png")){
								final Intent intent = new Intent(activity, ImagePreviewActivity.class);
								final Vector<String> filteredImages = Utils.filterImages(lstFilesUrl);
								intent.putExtra("extra_imgs_uri",filteredImages);
								intent.putExtra("extra_start_position", Utils.getFilteredPosition(filteredImages, lstFilesUrl.get(position)));
								activity.startActivity(intent);
							}else{
								Intent intent = new Intent(Intent.ACTION_VIEW); 
								intent.setData(Uri.parse(adapter.getItem(position).toString())); 
								activity.startActivity(intent);
							}
				        }
					});
				}
			}
		}catch (final Exception e1) {
			e1.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Groups the views found in one message row.
	 */
	static class ViewHolder {
		TextView tvMessageFrom;
		TextView tvMessageText;
		TextView tvMessageTime;
        ImageView imgUser;
        GridView gvImages;
    }
}
