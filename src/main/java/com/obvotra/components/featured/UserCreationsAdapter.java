/*
 * Shows a grid of creation thumbnails loaded page by page from a JSON feed, through one shared
 * adapter instance that holds the item list, the next page number and a flag for whether more
 * pages remain. getNextPage starts a background thread that runs GetNextJSONPage while holding
 * lock. That thread fetches and parses one page through getCreationList, then passes each creation
 * to addObjectToAdapter, which appends it on the UI thread and notifies the grid and the pager
 * adapter. cleanAdapter swaps in a new list, and both the thread and the UI step compare list
 * identity so they drop results fetched for the replaced list.
 */
package com.obvotra.components.featured;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.R;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.utils.Utils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserCreationsAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;


    /**
     * Replaced, never cleared, by cleanAdapter, so that work still in flight can tell by reference
     * comparison that its page belongs to a discarded list.
     */
    public List<Creation> objects;
    /**
     * Only instance. It keeps the Context passed on the latest getInstance call, so a closed
     * screen's context is let go when the next screen asks for it.
     */
    private static UserCreationsAdapter us_adapter = null;

    /**
     * Callback run on the UI thread after each appended creation. getNextPage(Runnable) sets it
     * and getNextPage() sets it to null; items from any pending page use whichever was set last.
     */
    private Runnable run = null;
    /**
     * Next page to request. getCreationList increments it on every fetch, successful or not, and
     * cleanAdapter resets it to 1.
     */
    private int currentPage = 1;
    /**
     * Set to false after an empty or failed page, which makes every later GetNextJSONPage run do
     * nothing until cleanAdapter sets it back to true.
     */
    private boolean morePages = true;

    /**
     * Held while a page is fetched and merged, so threads started close together run one at a time
     * and never request the same page number.
     */
    protected Object lock = new Object();

    private int thumbSize;
    /**
     * Pixel length of each side of the square image frame, derived from thumbSize.
     */
    private int thumbdp;

    /**
     * Size levels map to a frame of (level+1)*65 dp: SMALL is 65 dp, NORMAL 130 dp and LARGE 195
     * dp.
     */
    protected static final int THUMBSIZE_NOT_DEFINED = -1;
    protected static final int THUMBSIZE_SMALL = 0;
    protected static final int THUMBSIZE_NORMAL = 1;
    protected static final int THUMBSIZE_LARGE = 2;


    private UserCreationsAdapter(Context c){
        context=c;

        inflater = LayoutInflater.from(context);


        objects=new LinkedList<Creation>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The same preference key is read by UsersCreations; whichever reads it first stores the
        // default, so both see the same size.
        thumbSize = prefs.getInt("thumbSize_UserCreations", THUMBSIZE_NOT_DEFINED);

        //if the thumb is not defined, we try 1 by default, and then two on tablets
        if(thumbSize == THUMBSIZE_NOT_DEFINED) {
            SharedPreferences.Editor editor = prefs.edit();
            if(Utils.isTablet(context))
                thumbSize = THUMBSIZE_LARGE;
            else
                thumbSize = THUMBSIZE_NORMAL;
            editor.putInt("thumbSize_UserCreations", thumbSize);
            editor.commit();
        }

        // For example, NORMAL (1) gives (1+1)*65 = 130 dp, converted to pixels for this screen's
        // density.
        thumbdp = Utils.dpToPixels(context, (thumbSize+1)*65);

    }

    /**
     * When the instance already exists, its list and paging state survive and only the context and
     * inflater change.
     */
    public static UserCreationsAdapter getInstance(Context c) {
        if (us_adapter == null)
            us_adapter = new UserCreationsAdapter(c);
        else {
            us_adapter.context = c;
            us_adapter.inflater = LayoutInflater.from(c);
        }
        return us_adapter;
    }

    public void addListedObject(Creation h){
        objects.add(h);
    }

    /**
     * Does not notify the grid; the caller must call notifyDataSetChanged so the view stops
     * reading the old list.
     */
    public void cleanAdapter(){
        currentPage = 1;
        morePages = true;
        objects = new LinkedList<Creation>();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Creation getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("NewApi")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Drawing the last cell starts another page load. With an empty list getView is never
        // called, so the first page must be requested explicitly.
        if (position >= this.getCount() - 1)
            this.getNextPage();

        Utils.log_d("ucAdapter", "thumbsize "+thumbSize);

        if (convertView == null) {
            Utils.log_d("ucAdapter", "enters with thumbsize "+thumbSize);
            // NORMAL and LARGE use the layout with a title, which is filled in below; SMALL uses
            // the layout without one.
            if ((thumbSize== THUMBSIZE_NORMAL)||(thumbSize== THUMBSIZE_LARGE))
                convertView = inflater.inflate(R.layout.creationgrid_md, null);
            else
               convertView = inflater.inflate(R.layout.creationgrid, null);

            // The frame is sized only when a view is first inflated.
            convertView.findViewById(R.id.image_frame).setLayoutParams(new FrameLayout.LayoutParams(thumbdp, thumbdp));

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.effName);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        Creation selected = objects.get(position);
        BitmapHelper bh = BitmapHelper.getInstance();

        if ((thumbSize== THUMBSIZE_NORMAL)||(thumbSize== THUMBSIZE_LARGE))
            try{
                holder.text.setText(selected.title);
            }catch (Exception e){

            }

        Bitmap bitmap;
        // A preview of "None" means the creation has no thumbnail, so the bundled no_thumb image
        // is decoded instead.
        if (selected.preview.equals("None"))
            bitmap = bh.decodeResource(context.getResources(), R.drawable.no_thumb);
        else
            bitmap = bh.getBitmap(selected.preview);

        if (BitmapUtils.isBitmapValid(bitmap)) {
            holder.image.setImageBitmap(bitmap);
            holder.image.setTag("");
        } else {
            holder.image.setImageResource(R.drawable.no_thumb);
            BitmapObserver observer = new BitmapObserver(holder.image, selected.preview, new Handler());
            bh.registerBitmapObserver(context, observer);
        }

        return convertView;
    }
    
    /**
     * Called from the fetching thread. The list change and the notifications are posted to the UI
     * thread, and the context must be an Activity for the cast to succeed.
     */
    void addObjectToAdapter(final Creation c) {
        // The item belongs to the list its page was fetched for; cleanAdapter may swap it first.
        final List<Creation> list = objects;
        ((Activity) context).runOnUiThread(new Runnable() {
        	public void run() {
        		// The list was swapped by cleanAdapter after this page was requested, so the item
        		// is dropped.
        		if (list != objects)
        			return;
        		UserCreationsAdapter.this.addListedObject(c);
                UserCreationsAdapter.this.notifyDataSetChanged();
                if(ScreenSlidePagerAdapter.get() != null)
                    ScreenSlidePagerAdapter.get().notifyDataSetChanged();
                if (UserCreationsAdapter.this.run != null)
                	UserCreationsAdapter.this.run.run();
        	}
        });
    }
    
    /**
     * Requests page currentPage with a ttl of 0 and advances the counter before parsing, so a
     * failed page is not requested again. Returns an empty array when the response parses to null
     * or an empty array, and null when parsing throws. Entries stay null when an object lacks one
     * of the fields or has the id "none".
     */
    private Creation[] getCreationList() {
        Long ttl = 0L;
        XmlLoader l = new XmlLoader(context);

        String response;
        Creation[] creations;

        Utils.log_i("getUsersCreations", "getting data xml page " + currentPage);
        response = l.getXml("http://assets.example/creations.json" + "?page=" + currentPage, ttl);
        currentPage++;

        try {
            JSONArray data = Util.parseJsonArray(response);
            if (data == null || data.length() == 0) {
                Utils.log_e("getUsersCreations", "Error getting data xml page " + currentPage);
                creations = new Creation[0];
            } else {
                creations = new Creation[data.length()];
                for (int i = 0; i < data.length(); i++) {
                    try {
                        String id = data.getJSONObject(i).getString("id");
                        String title = data.getJSONObject(i).getString("title");
                        String author = data.getJSONObject(i).getString("author");
                        String other = data.getJSONObject(i).getString("other");
                        String app = data.getJSONObject(i).getString("app");
                        String link = data.getJSONObject(i).getString("link");
                        String ext = data.getJSONObject(i).getString("ext");
                        String url = data.getJSONObject(i).getString("url");

                        if (id == null || !id.equals("none"))
                            creations[i] = new Creation(id, title, author, other, app, link, ext, url, thumbSize);
                    } catch (JSONException e) {
                        Utils.log_printStackTrace(e);
                    }
                }
            }
        } catch (FacebookError e1) {
            Utils.log_printStackTrace(e1);
            creations = null;
        } catch (Exception e1) {
            Utils.log_printStackTrace(e1);
            creations = null;
        }
        return creations;
    }

    /**
     * Gets the next JSON page to expand the adapter.
     * Should be called when the user scrolls; stops
     * requesting pages once an empty or failed page is returned.
     */
    Runnable GetNextJSONPage = new Runnable() {

        @Override
        public void run() {

            synchronized (lock){
                if(morePages) {
                    // The list reference is captured before the network call, so a cleanAdapter
                    // call made during the download can be detected afterward.
                    List<Creation> list = objects;
                    Creation[] cl = getCreationList();
                    // An empty or failed page stops paging until cleanAdapter sets morePages back
                    // to true. A page that cleanAdapter overtook is dropped and paging starts
                    // again from page 1.
                    if (list != objects) {
                        currentPage = 1;
                        morePages = true;
                    }
                    else if (cl != null && cl.length > 0) {
                        // Null entries left by getCreationList are skipped here.
                        for (Creation c : cl)
                        	if (c != null)
                        		addObjectToAdapter(c);
                    }
                    else
                        morePages = false;
                }
            }

        }

    };

    /**
     * Only the assignment to run and the thread start are synchronized here; the fetch itself is
     * serialized by lock.
     */
    public synchronized void getNextPage(){
        this.run = null;
        new Thread(GetNextJSONPage).start();
    }

    public synchronized void getNextPage(Runnable r){
        this.run = r;
        new Thread(GetNextJSONPage).start();
    }

    class ViewHolder {
        TextView text;
        ImageView image;
    }


    /**
     * Affects views inflated afterward and creations built by later fetches, since getCreationList
     * passes thumbSize to each Creation.
     */
    public void setThumbsize(int ts) {
        this.thumbSize = ts;
        thumbdp = Utils.dpToPixels(context, (thumbSize+1)*65);
    }




}
