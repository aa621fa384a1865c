/*
 * Adapter for the friend and album lists: each row pairs a caption from tags with a picture whose
 * URL comes from data at the same position. A picture already held by the BitmapHelper singleton
 * is shown at once. Otherwise a BitmapObserver for the row's ImageView and URL is registered, and
 * the image is left hidden.
 */
package com.obvotra.components.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.images.ImageLoader;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;

import java.util.List;

public class FbLazyAdapter extends BaseAdapter {
    
    private Activity activity;
    
    private List<String> data;
    private List<String> tags;
    /**
     * Static, so each new adapter replaces the inflater for all instances.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    
    public FbLazyAdapter(Activity a, List<String> l, List<String> t) {
        activity = a;
        data=l;
        tags=t;        
        inflater = (LayoutInflater)activity.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext(), true);
    }
    
    /**
     * The row count follows data, so tags must have at least as many entries.
     */
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the URL.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.fbcat, null);

        ImageView image = (ImageView)vi.findViewById(R.id.image); 
        // Hidden first because a recycled row may still hold the previous row's picture.
        image.setVisibility(ImageView.INVISIBLE);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        TextView text = (TextView)vi.findViewById(R.id.text);

        text.setText(tags.get(position));

		BitmapHelper bh = BitmapHelper.getInstance();
		Bitmap bitmap = bh.getBitmap(data.get(position));
		if (BitmapUtils.isBitmapValid(bitmap)) {
			image.setImageBitmap(bitmap);
			image.setVisibility(ImageView.VISIBLE);
		} else {
			BitmapObserver observer = new BitmapObserver(image,
					data.get(position), new Handler());
			bh.registerBitmapObserver(activity, observer);
		}
        return vi;
    }
}
