/*
 * Backs a grid of attachments from a list of paths given either as Strings or as Uri objects. Each
 * cell shows a thumbnail when the path looks like an image and a document icon otherwise, with the
 * last path segment as its caption. The list is read without being copied, so the owner's later
 * changes show on the next redraw.
 */
package com.beltetix.android.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetix.android.Global;
import com.beltetix.android.R;

import java.util.List;

public class GridViewFileAdapter extends BaseAdapter {
	private final Context mContext;
    /**
     * A raw List; elements are read through toString and cast only when they are a Uri or, on
     * image paths, a String.
     */
    private final List mLstImagePaths;
    private final LayoutInflater inflater;
    /**
     * Passed to inflate in place of getView's parent; with attach false it only supplies layout
     * parameters.
     */
    private final ViewGroup root;
    public GridViewFileAdapter(final Context context, final List lstImages, final ViewGroup root) {
        mContext = context;
        mLstImagePaths = lstImages;
        this.root = root;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mLstImagePaths.size();
    }

    public Object getItem(int position) {
        return mLstImagePaths.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is built only for new cells and kept as the tag, so recycled cells skip the
        // findViewById lookups.
        if (convertView == null) {  
            convertView = inflater.inflate(R.layout.image_view, root, false);
            final ViewHolder holder = new ViewHolder();
            holder.iv = (ImageView) convertView.findViewById(R.id.iv);
            holder.tv = (TextView) convertView.findViewById(R.id.tv);
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        try{
        	// images get a thumbnail, anything else a generic document icon
        	if(mLstImagePaths.get(position).toString().toLowerCase().contains("content://com.google.android") || mLstImagePaths.get(position).toString().toLowerCase().endsWith(".jpg") || mLstImagePaths.get(position).toString().toLowerCase().endsWith(".png")){
        		if(mLstImagePaths.get(position) instanceof Uri){
        			final Uri uriPath = (Uri) mLstImagePaths.get(position);  
                	Global.imageLoader.displayImage(uriPath.toString(), holder.iv);
        		}else{
           			// A path that is neither Uri nor String fails this cast, which is logged
           			// below, and the caption is not set.
           			Global.imageLoader.displayImage((String)mLstImagePaths.get(position), holder.iv);
        		}
        	}else{
        		holder.iv.setImageResource(R.drawable.ic_action_doc);
        	}
        	// The caption is the text after the last slash; with no slash, lastIndexOf returns -1,
        	// so the whole string is shown, and ".../files/report.pdf" shows "report.pdf".
        	holder.tv.setText(mLstImagePaths.get(position).toString().substring(mLstImagePaths.get(position).toString().lastIndexOf("/")+1));
        }catch(Exception e){
        	e.printStackTrace();
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView iv;
        TextView tv;
    }
}
