/*
 * Grid adapter that shows one thumbnail per path in data, with optional names and per-item market
 * icons. Each cell is inflated once and reused through a ViewHolder. getView asks the shared
 * BitmapHelper for a thumbnail thumbdp pixels square; when none is valid, it shows the no_thumb
 * placeholder and registers a BitmapScaledObserver for that path and size.
 */
package com.obvotra.components.images;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapScaledObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.utils.Utils;

import java.util.List;

/**
 * A class which supports to show a grid of images from local folder or a url.
 * */

public class LazyAdapterGrid extends BaseAdapter {

    /**
     * Its size alone sets the item count; names and othersApp are read at the same positions.
     */
    private List<String> data;
    private List<String> names;
    private List<Boolean> disabled;
    int thumbSize;

    private Context c;
    ViewHolder holder;
    /**
     * Static, so each new adapter replaces the inflater held for all instances.
     */
    private static LayoutInflater inflater=null;
    private Bitmap no_thumb;
    private int thumbdp;

    private List<Integer> othersApp;

    BitmapHelper bh = BitmapHelper.getInstance();


    public LazyAdapterGrid(Activity a, List<String> d, List<String> n, List<Boolean> dis,
                       List<Integer> o, int tSize) {
        c = a;
        data = d;
        names = n;
        disabled = dis;
        thumbSize = tSize;
        othersApp = o;
        inflater = (LayoutInflater)c.
                getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        no_thumb = BitmapHelper.getInstance().decodeResource(c.getResources(),
                R.drawable.no_thumb);

        // The cell side grows with thumbSize: 0 gives 65dp, 1 gives 130dp and 2 gives 195dp,
        // converted to pixels.
        thumbdp = Utils.dpToPixels(c, 65* (thumbSize+1));
    }

    public LazyAdapterGrid(Activity a, List<String> d, List<String> n, List<Boolean> dis, int tSize) {
        // With no icon list, the market-icon step in getView is skipped.
        this(a, d, n, dis, null, tSize);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the path.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Synchronized, so calls on one adapter run one at a time while the shared holder field is
     * rewritten and used.
     */
    @Override
    public synchronized View getView(final int position, View convertView,
                                     ViewGroup parent) {
        View vi=convertView;

        if(convertView == null){

            // thumbSize 1 and 2 use the layout with a name label; the name step below also runs
            // only for those two values.
            if (thumbSize == 1 || thumbSize == 2)
                vi = inflater.inflate(R.layout.fbgrid_md, null);
            else
                vi = inflater.inflate(R.layout.fbgrid, null);

            View thumb_view = vi.findViewById(R.id.image_frame);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(thumbdp,thumbdp);
            thumb_view.setLayoutParams(params);
            holder = new ViewHolder();
            holder.name = (TextView) vi.findViewById(R.id.effName);
            holder.thumb = (ImageView) vi.findViewById(R.id.image);
            holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.lock = (ImageView) vi.findViewById(R.id.lock);
            holder.icon = (ImageView) vi.findViewById(R.id.icon_market);
            vi.setTag(holder);
        }
        else{
            holder = (ViewHolder)vi.getTag();
        }

        // When this bitmap is not valid, the placeholder shows until the observer registered below
        // delivers the scaled image for this path and size.
        Bitmap bmp = bh.getScaledBitmap(c, data.get(position), thumbdp, thumbdp);

        vi.setVisibility(View.VISIBLE);

        if (BitmapUtils.isBitmapValid(bmp)){
            holder.thumb.setImageBitmap(bmp);
            holder.thumb.setTag("");
        }
        else{
            holder.thumb.setImageBitmap(no_thumb);
            BitmapScaledObserver observer = new BitmapScaledObserver(c, holder.thumb, data.get(position), new Handler(), thumbdp, thumbdp);
            bh.registerBitmapObserver(c, observer);
        }

        // An icon id of 0 hides the icon at that position; a null or empty list skips this step.
        if (othersApp != null && othersApp.size() > 0) {
            Integer icon = othersApp.get(position);
            if (icon.intValue() != 0) {
                holder.icon.setImageResource(othersApp.get(position));
                holder.icon.setVisibility(View.VISIBLE);
            }
            else{
                holder.icon.setVisibility(View.GONE);
            }
        }

        if (thumbSize == 1 || thumbSize == 2){
            // If names is shorter than data, get throws and the catch leaves the label blank.
            if (names != null){
                try{
                    holder.name.setText(names.get(position));
                }
                catch (Exception e){
                    Utils.log_e("lazygrid", "Error in getting name position "+position+ " size "+names.size());
                    holder.name.setText("");
                }

            }
            else {
                holder.name.setVisibility(View.GONE);
            }
        }

        return vi;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    private static class ViewHolder{
        public TextView name;
        public ImageView thumb;
        public ImageView lock;
        public ImageView icon;
    }

}
