/*
 * Fills a grid with scan thumbnails from a JSONArray of scan descriptions. AmazonUtils.getScanPath
 * turns each entry into an image address, and Global.imageLoader fetches it with options that skip
 * memory and disk caching and downsample the bitmap. Cells are recycled through a ViewHolder kept
 * as the view's tag.
 */
package com.beltetix.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.beltetix.android.Global;
import com.beltetix.android.R;
import com.beltetix.android.utils.AmazonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONArray;

public class GridViewScansAdapter extends BaseAdapter {
    /**
     * Read in place, not copied, so entries added by the owner appear on the next redraw.
     */
    private final JSONArray mLstImagePaths;
    private final LayoutInflater inflater;
    public GridViewScansAdapter(final Context context, final JSONArray lstImages) {
        mLstImagePaths = lstImages;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mLstImagePaths.length();
    }

    public Object getItem(int position) {
        // A position holding no object gives null instead of throwing.
        return mLstImagePaths.optJSONObject(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_item_image, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.ivThumb);
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        try{
        	// optJSONObject returns null for a non-object entry, and that null is passed to
        	// getScanPath as is.
        	final String imgPath = AmazonUtils.getScanPath(mLstImagePaths.optJSONObject(position));
        	// scans are not cached and are downsampled to keep memory use low
        	DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(false)
					.cacheOnDisk(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.delayBeforeLoading(0)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
        	// The options are rebuilt on every bind; RGB_565 stores two bytes per pixel instead of
        	// four, so a 1000x1000 scan decodes to about 2 MB rather than 4 MB.
        	Global.imageLoader.displayImage(imgPath, holder.img,options);
        }catch(Exception e){
        	// After a failure the cell keeps whatever image it showed before, which on a recycled
        	// cell belongs to another scan.
        	e.printStackTrace();
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView img;
    }
	
  }
