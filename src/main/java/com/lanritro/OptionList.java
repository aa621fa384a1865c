/*
 * Runs a paged picker list. Subclasses set the title, arrays and layouts through the setters, then
 * call super.onCreate, which installs the adapter built by setOptionsElements and asks for the
 * first page. Whenever the adapter binds the last row, it asks the subclass for another page.
 * Subclasses append rows from worker threads through the addObjectToAdapter methods, which post to
 * the UI thread before touching the adapter. Tapping a row past the free limit shows a locked
 * dialog. Otherwise the row's id, name and warning flag, plus whatever addSpecificData adds, go
 * back as a RESULT_OK intent and the activity finishes.
 */
package com.lanritro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.dialogs.FullVersionDialog;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Utils;

import java.util.LinkedList;
import java.util.List;

public abstract class OptionList extends ActionBarActivity {
	
	/**
	 * Sentinel for setThumbSize: -1 means thumbnails are sized from the display width instead of
	 * from fixed pixels.
	 */
	public static final int FILL_PARENT = -1;
	/**
	 * Filled from the "selected_id" extra in onCreate, and set to "None" when that extra is
	 * absent.
	 */
	protected String old_selection; /** Para guardar qual o elemento selecionado */
	private int noThumbResource = R.drawable.no_thumb2;
	private int defaultThumbResource = R.drawable.no_thumb;
	/**
	 * In pixels; 0 leaves the item layout's own padding untouched.
	 */
	private int thumbPadding = 0;
	
	private EfficientAdapter listadapter;
	private String[] ids = new String[0];
	private String[] names = new String[0];
	private String[] images = new String[0];
	private String title = "";
	private int optionItemLayout = R.layout.name_image_object;
	private int optionListLayout = R.layout.option_list;
	/**
	 * Highest row index that can be chosen without the full version; with 36, indexes 0 to 36 (37
	 * rows) are free and index 37 onward is locked.
	 */
	private int free_samples = 36;
	/**
	 * Pixels after setThumbSize converts from dp; both hold FILL_PARENT when full-width sizing is
	 * chosen.
	 */
	private int thumb_w = 130, thumb_h = 130;
	
	public void setNoThumb(int resource)
	{
		noThumbResource = resource;
	}
	
	public void setDefaultThumb(int resource)
	{
		defaultThumbResource = resource;
	}
	
	public void setThumbPadding(int dp)
	{
		thumbPadding = Utils.dpToPixels(this, dp);
	}
	
	/**
	 * Must be called before super.onCreate, because the item layout is read on the first row
	 * inflation.
	 */
	void changeItemLayout(int res_layout)
	{
		optionItemLayout = res_layout;
		
	}
	
	/**
	 * Must be called before super.onCreate, where setContentView uses this layout.
	 */
	void changeOptionlistLayout(int res_layout)
	{
		optionListLayout = res_layout;		
	}

	public void setFreeSamples(int numfree) {
		free_samples = numfree;
	}
	
	/**
	 * With FILL_PARENT the height argument is ignored and both fields hold -1, so getView sizes
	 * the image from the display instead.
	 */
	public void setThumbSize(int w, int h)
	{
		if (w != FILL_PARENT)
		{
			thumb_w = Utils.dpToPixels(this, w);
			thumb_h = Utils.dpToPixels(this, h);
		}
		else 
		{
			thumb_w = w;
			thumb_h = w;
		}
	}
	
	/**
	 * Must run before super.onCreate and before any addObjectTo call, since both dereference the
	 * adapter built here. The adapter reads all three arrays by the same index up to names.length,
	 * so images and ids must be at least that long.
	 */
	void setOptionsElements(String t, String[] i, String[] n, String[] urls)
	{		
		title = t;
		ids = i;
		names = n;
		images = urls;
		listadapter = new EfficientAdapter(OptionList.this, names, images, ids);
	}
	
	/**
	 * The added row has its warning flag set, which shows the warning icon and is returned as
	 * selected_warning.
	 */
	void addObjectToAdapterWithWarning(final String name, final String image, final String id)
	{
		// Posting to the UI thread lets worker threads call these methods while the adapter list
		// is changed only on the UI thread.
		runOnUiThread(new Runnable() {            
		      public void run() {                 
		    	  listadapter.addListedObject(name, image, id, true);
		    	  listadapter.notifyDataSetChanged();
		      }
		    });
	}
	
	void addObjectToAdapter(final String name, final String image, final String id)
	{
		runOnUiThread(new Runnable() {            
		      public void run() {                 
		    	  listadapter.addListedObject(name, image, id);
		    	  listadapter.notifyDataSetChanged();
		      }
		    });
	}
	
	void addObjectToAdapterAndSelect(final String name, final String image, final String id)
	{
		runOnUiThread(new Runnable() {            
		      public void run() {                 
		    	  listadapter.addListedObject(name, image, id);
		    	  ListView lv = (ListView) findViewById(R.id.ListView);
		    	  listadapter.notifyDataSetChanged();
		    	  // Scrolls smoothly to the row just appended, which is the last one.
		    	  lv.smoothScrollToPosition(listadapter.getCount()-1);
		      }
		    });
	}
	
	void setSelection()
	{
		runOnUiThread(new Runnable() {            
		      public void run() {                 
		    	  ListView lv = (ListView) findViewById(R.id.ListView);
		    	  // Jumps without animation to the last row.
		    	  lv.setSelection(listadapter.getCount()-1);
		      }
		    });
	}
	
	void notifyDataSetChangedToAdapter()
	{
		// Unlike the add methods this does not post to the UI thread, so the caller must already
		// be on it.
		listadapter.notifyDataSetChanged();
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(optionListLayout);
		
		Utils.setTitleSupport(this, title,  0);
				
		old_selection = this.getIntent().getStringExtra("selected_id");
		if (old_selection == null) old_selection = "None";
		ListView lv = (ListView) findViewById(R.id.ListView);
		lv.setAdapter(listadapter);
		lv.setDivider(getResources().getDrawable(R.drawable.separator));
		lv.setDividerHeight(1);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentAdapter, View view,
					int position, long id) {
				// Compares the position index, so with free_samples at 36 a tap on index 37 shows
				// the locked dialog.
				if (position > free_samples)
				{
					FullVersionDialog.showLockedDialog(OptionList.this, Constants.MarketLanritroFull, getString(R.string.get_full_version_bgs_fonts2));
				}
				else
				{
					EfficientAdapter.ListedObject selection = (EfficientAdapter.ListedObject) listadapter.getItem(position);
					
					Utils.log_i("listoption", "selected "+selection.id+" "+selection.name+" warning "+selection.warning);
					
					Intent data = new Intent();
					data.putExtra("selected_id", selection.id);
					data.putExtra("selected_name", selection.name);
					data.putExtra("selected_warning", selection.warning);
					// Runs before setResult so the subclass's extras are part of the returned
					// intent.
					addSpecificData(selection, position, data);
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		
		// Called last so the adapter is already attached when rows start arriving.
		getFirstPage();		
	}	
	
	public class EfficientAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		/**
		 * Mutated through addListedObject on the UI thread and read by getCount and getView.
		 */
		public List<ListedObject> objects;
		
		public EfficientAdapter(Context context, String[] names, String[] images, String[] ids)
		{
			mInflater = LayoutInflater.from(context);
			objects = new LinkedList<ListedObject>();
			for (int i = 0; i < names.length; i++)
			{
				objects.add(new ListedObject(names[i], images[i], ids[i]));
			}
		}
		
		public void addListedObject(String n, String im, String id, boolean w)
		{
			objects.add(new ListedObject(n, im, id, w));
		}
		
		public void addListedObject(String n, String im, String id)
		{
			objects.add(new ListedObject(n, im, id));
		}		

		/**
		 * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
		 */
		class ViewHolder {
			TextView text;
			ImageView  image;
			ImageView warning;
			ImageView lock;
		}
		
		class ListedObject
		{
			String name;
			String image_url;
			public String id;
			boolean warning;
			public ListedObject(String n, String im, String id)
			{
				name = n;
				image_url = im;
				this.id = id;
				warning = false;
			}
			public ListedObject(String n, String im, String id, boolean w)
			{
				name = n;
				image_url = im;
				this.id = id;
				warning = w;
			}
		}

		public int getCount() {
			return objects.size();
		}

		@Override
		public Object getItem(int position) {
			return objects.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Binding the last row asks the subclass for another page, and it does so each time
			// that row is bound again, for example when it scrolls back into view.
			if (position >= getCount() -1)
			{
				getNextPage();
			}

			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(optionItemLayout, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				if (thumbPadding != 0)
					holder.image.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
				holder.warning = (ImageView) convertView.findViewById(R.id.warning);
				// Thumbnail sizing is applied only on non-tablet screens; tablets keep the sizes
				// from the item layout.
				if (!Utils.isTablet(OptionList.this))
				{
					if (thumb_w != FILL_PARENT)
					{
						holder.image.setMinimumWidth(thumb_w);
						holder.image.setMaxWidth(thumb_w);
						holder.image.setMinimumHeight(thumb_h);
						holder.image.setMaxHeight(thumb_h);
					}
					else
					{
						// Full-width case: on a 720-pixel-wide display the image is limited to 720
						// by 240.
						int w = Utils.getWidthOverrided(getWindowManager().getDefaultDisplay());
						holder.image.setMinimumWidth(w);
						holder.image.setMaxWidth(w);
						holder.image.setMinimumHeight(w/3);
						holder.image.setMaxHeight(w/3);
					}
				}
				holder.lock = (ImageView) convertView.findViewById(R.id.lock);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			// Reset on every bind, because a recycled view still carries the lock visibility of
			// its previous row.
			holder.lock.setVisibility(View.INVISIBLE);
			int alpha = 255;
			// Locked rows get alpha 200, which is about 0.78 opacity on the view path below.
			if(position > free_samples)
			{
				alpha = 200;
				holder.lock.setVisibility(View.VISIBLE);
			}
			// View.setAlpha takes 0..1, ImageView.setAlpha takes 0..255
			if (Constants.SDK >= Build.VERSION_CODES.HONEYCOMB)
				convertView.setAlpha(alpha / 255f);
			else
				holder.image.setAlpha(alpha);
			
			
			ListedObject item = objects.get(position);
			holder.text.setText(item.name);
			
			BitmapHelper bh = BitmapHelper.getInstance();
						
			// The warning view is optional, since item layouts without that id yield null here.
			if (holder.warning != null)
			{
				if (item.warning)
				{
					holder.warning.setVisibility(View.VISIBLE);
				}
				else 
				{
					holder.warning.setVisibility(View.GONE);
				}
			}
			
			Bitmap bitmap;
			
			// "None" is the marker a subclass's getPreview returns for rows without a preview, and
			// those rows show defaultThumbResource.
			if (item.image_url.equals("None"))
				bitmap = bh.decodeResource(getResources(), defaultThumbResource);
			else
				bitmap = bh.getBitmap(item.image_url);

			// A ready bitmap is shown at once. Otherwise the placeholder is shown and an observer
			// for this view and URL is registered with the helper.
			if( BitmapUtils.isBitmapValid(bitmap)) 
		    {
				holder.image.setImageBitmap(bitmap);
				holder.image.setTag("");
		    } 
		    else 
		    {
		    	holder.image.setImageResource(noThumbResource);
		    	// The Handler is created on the UI thread, because getView runs there.
		    	BitmapObserver observer = new BitmapObserver(holder.image, item.image_url, new Handler());
		    	bh.registerBitmapObserver(OptionList.this.getBaseContext(), observer);
		    }

			
			return convertView;
		}
	}
	
	
	/**
	 * Called once from onCreate after the adapter is attached.
	 */
	public abstract void getFirstPage();
	
	/**
	 * Called from getView each time the last row is bound, so implementations must cope with
	 * repeated calls.
	 */
	public abstract void getNextPage();
	
	/**
	 * Lets a subclass put extra extras on the result intent before the activity finishes.
	 */
	protected abstract void addSpecificData(EfficientAdapter.ListedObject selection, int position, Intent data);

	/**
	 * Each row fades in over 250 ms while sliding down from one row height above over 200 ms.
	 * Successive rows start half an animation duration apart.
	 */
	public void setAnimation(ListView lv)
	{        
        AnimationSet set = new AnimationSet(true);
        
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(250);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(200);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        lv.setLayoutAnimation(controller);
		
	}
}
