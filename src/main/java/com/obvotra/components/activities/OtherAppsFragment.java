/*
 * Shows a list of other apps fetched as JSON from a remote endpoint, with rows that fade and slide
 * in. Creating the adapter in onCreateView builds the request URL and starts a background task,
 * whose result replaces the shared apps list on the UI thread and refreshes the list. Each row
 * shows a name, a description and either a cached thumbnail or a placeholder, with an observer
 * registered for that image URL. Tapping a row sends a stats request on a new thread and opens the
 * entry's follow URL.
 */
package com.obvotra.components.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.R;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Utils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherAppsFragment extends ListFragment {
	
	/**
	 * Read by the adapter and the click handlers; it is replaced as a whole, not mutated, when the
	 * download finishes, so the list shows nothing until then.
	 */
	List<AppInfo> apps = new LinkedList<AppInfo>();
	private EfficientAdapter adapter;
	
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.otherapps_fragment, null);  
		
		
        // Each row fades in over 250 ms while sliding down over 200 ms from one row-height above
        // its final place.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(250);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(200);
        set.addAnimation(animation);

        // A delay of 0.5 starts each row's animation half an animation duration after the previous
        // row's.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);		
        
		ListView lv = (ListView) rootView.findViewById(android.R.id.list);	
		Context c=getActivity().getBaseContext();
		// Constructing the adapter also starts the network fetch, so the fetch runs once per view
		// creation.
		adapter= new EfficientAdapter(c);
		lv.setAdapter(adapter);         
        lv.setLayoutAnimation(controller);
        
		lv.setDividerHeight(0);
		lv.setSmoothScrollbarEnabled(true);
		
		return rootView;
	}

    /**
     * Fire-and-forget GET to a stats URL; the response is ignored and any failure is only logged.
     */
    private class GetStatsUrl implements Runnable{
    	
    	String stats_url;
    	
    	public GetStatsUrl(String url) {
			stats_url=url;
		}
    	
		@Override
		public void run() {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(stats_url);
			try {				
				httpclient.execute(httpget);
			} catch (Exception e) {
				Utils.log_e("otherapps", "ERROR in sending stats");
				Utils.log_printStackTrace(e);
			}			
		}    	
    }

    private class EfficientAdapter extends BaseAdapter  {
		
		private LayoutInflater mInflater;
		/**
		 * Last dot-separated segment of the package_name string; it goes into the request URL and
		 * filters this app's own entry out of the results.
		 */
		private String current_app;    

		public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);            
            Locale l = Locale.getDefault();
            
            current_app = context.getString(R.string.package_name);
            // For "a.b.myapp" this gives "myapp"; with no dot, lastIndexOf returns -1 and the
            // whole string is kept.
            current_app = current_app.substring(current_app.lastIndexOf('.')+1);            
            
            String locale=Utils.getLocale(context);
            String image_size = "";
            Display d = getActivity().getWindowManager().getDefaultDisplay();
            
    		// Displays wider than 700 px ask the server for tablet-sized images.
    		if(Utils.getWidthOverrided(d)>700)
    			image_size = "&device=tablet";
    		
    		String url="http://api.otherapps.example/json/other_apps/1?app="+current_app;
            
    		String platform=Build.MANUFACTURER;
    		
    		// Only devices whose manufacturer matches the Amazon constant send it, lowercased, as
    		// the platform; every other device sends "android".
    		if(platform.equals(Constants.ManufacturerAmazon.toString()))
    			url = url+"&platform="+platform.toLowerCase(l)+"&lang="+locale+image_size;
    		else {
    			platform="android";
    			url = url+"&platform="+platform+"&lang="+locale+image_size;
    		}
            
			new GetOtherAppsTask().execute(url);
        }
		
        public int getCount() { return apps.size(); }

        /**
         * Returns the position rather than an AppInfo; getView reads the apps list directly.
         */
        public Object getItem(int position) { return position;  }

        public long getItemId(int position) { return position; }
        
        private class GetOtherAppsTask extends AsyncTask<String, Integer, List<AppInfo>>
		{
			@Override
			protected List<AppInfo> doInBackground(String... urls) {
				List<AppInfo> otherapps = new LinkedList<AppInfo>();									
				String name, stats, follow, imageurl, description;
				Long ttl = 8640000L;																
	   			// The adapter's context: the fragment may have left its activity by now.
	   			XmlLoader l = new XmlLoader(mInflater.getContext());								
				String response = l.getXml(urls[0], ttl);
				try {
					Utils.log_i("OtherApps","beggining parsing");
					JSONObject result = Util.parseJson(response);
					JSONArray theapps = result.getJSONArray("data");
					// A malformed entry is logged and skipped without stopping the loop;
					// description is optional, and optString yields an empty string when it is
					// missing.
					for(int i=0; i<theapps.length(); i++) {
						try {
							name = theapps.getJSONObject(i).getString("app");
					 		imageurl = theapps.getJSONObject(i).getString("image_url");
					 		follow = theapps.getJSONObject(i).getString("follow_url");
					 		stats = theapps.getJSONObject(i).getString("stats_url");
					 		description = theapps.getJSONObject(i).optString("description");
					 		
					 		// Drops entries whose lowercased name is a prefix of current_app. For
					 		// example, "MyApp" is dropped when current_app is "myapp", but kept
					 		// when current_app is "MyApp".
					 		if(!current_app.startsWith(name.toLowerCase(Locale.US)))
					 			otherapps.add(new AppInfo(name,imageurl,follow,stats,description));									 			
						} catch (JSONException e) {
							Utils.log_e("json","JSON ERROR");
							Utils.log_printStackTrace(e);
						}						
					}
				} catch (JSONException e) {
					Utils.log_e("OtherApps","JSONException");
					Utils.log_printStackTrace(e);
				} catch (FacebookError e) {					
					Utils.log_e("OtherApps","FacebookError");
					Utils.log_printStackTrace(e);
				}

				// If parsing fails partway, the entries collected so far are still returned; the
				// list is empty if nothing parsed.
				return otherapps;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) { } 

			@Override
			protected void onPostExecute(List<AppInfo> otherapps) {
				
				// Runs on the UI thread, so swapping the list and notifying here keeps getCount
				// and getView consistent with each other.
				apps=otherapps;
				notifyDataSetChanged();
				
			}			
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Copied to a final local so the click listener created below can read it.
			final int list_position=position;

			// Recycled rows reuse the ViewHolder stored in their tag and skip the findViewById
			// lookups.
			if (convertView == null) {
                convertView = mInflater.inflate(
                		R.layout.cat_other_app, null);
				holder = new ViewHolder();
				holder.appname = (TextView) convertView.findViewById(R.id.appnameOtherApps);
                holder.image = (ImageView) convertView.findViewById(R.id.imageOtherApps);
                holder.description = (TextView) convertView.findViewById(R.id.descriptionOtherApps);				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			AppInfo app = apps.get(position);
			
			holder.appname.setText(app.name);			
			holder.description.setText(app.description);
			BitmapHelper bh = BitmapHelper.getInstance();											 
			Bitmap thumb = bh.getBitmap(app.image_url);
			// On a cache miss, the placeholder is shown at once and an observer holding this
			// ImageView and the URL is registered with the helper. Its Handler is created here, on
			// the UI thread.
			if (BitmapUtils.isBitmapValid(thumb)) 
				holder.image.setImageBitmap(thumb);

			else {
				Bitmap no_thumb = BitmapHelper.getInstance().decodeResource(getResources(), R.drawable.no_thumb);									   
				holder.image.setImageBitmap(no_thumb);								
								
				BitmapObserver observer = new BitmapObserver(holder.image, app.image_url, new Handler());											
				bh.registerBitmapObserver(getActivity(), observer);						
			}
			
			// A new listener is set on every bind, so a recycled row acts on the entry now at its
			// position.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The stats request starts on its own thread before the view intent is
					// launched. A follow URL that fails to parse or has no handling activity is
					// only logged.
					Intent marketLaunch = new Intent(Intent.ACTION_VIEW);	
					
					(new Thread(new GetStatsUrl(apps.get(list_position).stats_url))).start();
					
					try {																			
						Uri marketUri = Uri.parse(apps.get(list_position).follow_url);
						marketLaunch.setData(marketUri);
						startActivity(marketLaunch);
					} catch(Exception e){
						Utils.log_e("market", "Error launching market app otherapps");
					}
					
				}
			});
			
			return convertView;
		}

		class ViewHolder {
			TextView appname;
			TextView description;
			ImageView image;
		} 

	}
    
    /**
     * Holder for one list entry's fields as parsed from the JSON.
     */
    private class AppInfo
    {
    	String name, stats_url, follow_url, image_url, description;
    	
    	public AppInfo(String n, String thumb_url, String follow, String stat, String descrip) {
			name = n;
			image_url = thumb_url;
			follow_url = follow;
			stats_url = stat;
			description = descrip;
		}    	
    }
    
}
