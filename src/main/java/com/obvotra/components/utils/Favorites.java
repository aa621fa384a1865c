package com.obvotra.components.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.obvotra.components.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//aux class to deal with fetching favorites
public class Favorites {

	private static List<Integer> fav_ids=null;
	
	/**
	 * The Runnable is invoked with run(), so it executes on the calling thread. The merges it
	 * starts each save on their own thread, and the activity restart below does not wait for them.
	 */
	public static void refreshFavorites(final Activity activity, final String query) {
		new Runnable() {
			@Override
			public void run() {
				
				// The private "favorites" file is merged first and the default preferences second.
				// Each is in its own try, so a failure in one source still lets the other be
				// merged.
				try{
					refreshFavoritesContext(activity,
						activity.getBaseContext().getSharedPreferences("favorites", Activity.MODE_PRIVATE),
						query);
				}
				catch(Exception e)
				{
					Utils.log_e("favs", "Error in loading very old favs");
				}
				
				//load old favorites
				try{
					refreshFavoritesContext(activity,
							PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()),
							query);
				}
				catch(Exception e)
				{
					Utils.log_e("favs", "Error in loading old favs");
				}
				
				// Relaunches the same activity with its own intent, flagged with "openFavs" so it
				// reopens on the favorites view.
				Intent i= activity.getIntent();
				i.putExtra("openFavs", true);
				activity.startActivity(i);
				activity.finish();
			}}.run();
	}
	
	private static void refreshFavoritesContext(final Activity activity, final SharedPreferences shared_prefs,
			final String query) {
		// This older format stores ids as a comma-separated string under "favorites". An empty
		// string means there is nothing to merge.
		final String old_favs= shared_prefs.getString("favorites", "");
		shared_prefs.edit();

		Runnable merge = new Runnable() {
			@Override
			public void run() {
				// The two sources merge one at a time, each reading the stored favorites when it
				// starts, appending to that copy and writing the whole object back; a copy read
				// before the other merge saved would undo it.
				synchronized (Favorites.class) {
				final JSONObject json = getFavsDict(activity);
				JSONObject json_object;
				// If any lookup fails (null result or JSONException), nothing is saved for this
				// source, so a partly merged list is never stored.
				boolean add= true;
				if (!old_favs.equals("")) { //if there are old favorites
					StringTokenizer tokenizer = new StringTokenizer(old_favs, ","); //get the favorites
					while (tokenizer.hasMoreTokens()) { //for every favorite
						final String id= tokenizer.nextToken();
							// Ids already in the stored list are skipped, so running the merge
							// again does not add them twice.
							if(id!=null && !isFavorite(id,activity)) //if effect is not yet favorite
							{
								try {
									json_object = fav_getJSON(id, activity, query); //get json with effect info
									if(json_object!= null)
										json.accumulate("data",json_object); //add to list
									else
										add= false;	
								} catch (JSONException e) {
									Utils.log_printStackTrace(e);	
									add= false;	
								} 
								
							}
					}
				}
				if(add)
				{
					//get editor for favorites
					SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			        SharedPreferences.Editor editor=prefs.edit(); //save new favorites
			        editor.putString("favoritesJSON", json.toString());
			        Utils.log_i("FAVS_BACKUP", "new favs " + json.toString());
			        editor.commit();
				}
				}
			}
		};
		// fav_getJSON does network I/O, so the merge runs off the calling thread.
		new Thread(merge).start();
		
	}

	/**
	 * load all favorite ids
	 */
	static void loadFavorites(Context context)
	{
		// The stored favorites are JSON: one id for each object of its "data" array.
		fav_ids = new ArrayList<Integer>();
		JSONArray favs = getFavsArray(context); //get the favorites
		for (int i = 0; i < favs.length(); i++) //for every favorite
			fav_ids.add(getId(favs.optJSONObject(i).toString()));
	}
	
	/**
	 * With the key removed, the getters fall back to the empty default "{ "data":[ ] }", so the
	 * count becomes 0.
	 */
	static void clearFavorites(Context context)
	{
		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor= prefs.edit();
		editor.remove("favoritesJSON");
		editor.commit();
	}

	/**
	 * gets the effid of the stored effect
	 */
	private static Integer getId(String token) {
		JSONObject json= Utils.parseJSON(token);
		Integer i= null;
		try {
			i= json.getInt("effid");
		} catch (JSONException e) {
			Utils.log_e("favs", "error parsing effid"+json.toString());
			Utils.log_printStackTrace(e);			
		}
		return i;
	}

	/**
	 * checks if String id is a favorite
	 */
	public static boolean isFavorite(String id, Context context) {
		JSONArray json_array= getFavsArray(context);
		for(int i= 0; i<json_array.length(); i++)
		{
			try {
				if(id.equals( json_array.getJSONObject(i).getString("effid") ))
					return true;
			}
			catch (JSONException e) {
				Utils.log_e("favs", "error parsing json array "+json_array);
				Utils.log_printStackTrace(e);
			}
		}
		
		return false;
	}

	/**
	 * gets the effect info, adds it to the json and adds it to the preferences
	 */
	public static void addFavorite(final String id,final Context context, final String query)
	{
		//if is not yet a favorite
		if(!isFavorite(id, context))
		{
			Runnable r = new Runnable() {
				public void run() {
					JSONObject json_object;
					json_object = fav_getJSON(id, context, query); //get json with effect info
					// The stored favorites are read once the fetch is done, under the lock that
					// the other writers take, so an add or remove made meanwhile is kept.
					synchronized (Favorites.class) {
					final JSONObject json = getFavsDict(context);
					try {
						if(json_object!= null)
						{
							json.accumulate("data",json_object); //add to list
						}
						else
						{	
							// A Toast must be shown on the UI thread, and this cast requires the
							// context to be an Activity.
							Runnable r= new Runnable()
							{

								@Override
								public void run() {
									Toast.makeText(context, R.string.error_short, Toast.LENGTH_LONG).show();
								}
							};
							((Activity)context).runOnUiThread(r);							
						}
					} catch (JSONException e) {
						Utils.log_e("favs", "Error in adding value with id "+id);
						Utils.log_printStackTrace(e);
					}
					//get editor for favorites
					SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			        // This also runs when the fetch failed. In that case the stored copy is
			        // written back unchanged.
			        SharedPreferences.Editor editor=prefs.edit(); //save new favorites
			        editor.putString("favoritesJSON", json.toString());
			        editor.commit();
					}
				}};
			new Thread(r).start();
		}
	}

	/**
	 * gets number of selected favorites
	 */
	public static int lenghtFavorites(Context context) {
		return getFavsArray(context).length();
	}
	
	/**
	 * checks if selected favorites is empty 
	 */
	public static boolean isEmptyFavs(Context context) {
		if(lenghtFavorites(context)==0)
		{
			return true;
		}
		return false;
	}

	/**
	 * removes a favorite from preferences and from json array
	 */
	public static synchronized void rmFavorite(String id, Context context) {
		// Every entry whose effid equals id is dropped, not just the first one.
		JSONArray json_array= getFavsArray(context);
		JSONArray new_json_array= new JSONArray();
		JSONObject json= null;
		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		for(int i= 0; i<json_array.length(); i++) //copy every element of previous array except the one that we are deleting
		{
				try {
					if(json_array.getJSONObject(i)!=null && !id.equals( json_array.getJSONObject(i).getString("effid") ))
						new_json_array.put(json_array.getJSONObject(i));
					// The wrapper is rebuilt on each pass, so after the loop it holds the whole
					// filtered array. With no stored entries the loop never runs, json stays null,
					// and the error below is logged instead of anything being written.
					json = new JSONObject();
					json.put("data", new_json_array);
				}
				catch (JSONException e) {
					Utils.log_e("favs", "error parsing json array");
					Utils.log_printStackTrace(e);
				}
		}
		SharedPreferences.Editor editor= null;
		if(prefs!=null)
		{
	        editor= prefs.edit();
	        if(editor!=null && json!=null)
	        {
	        	editor.putString("favoritesJSON", json.toString());
		        editor.commit();
		        return;
	        }
		}
        Utils.log_e("Favs", "Error deleting favorite! id:"+id+" prefs "+prefs+" editor "+editor);
        
	}

	
	/************************************ GETTERS OF PREFERENCES ****************************************/
	
	/**
	 * get the String with all the json in preferences
	 */
	public static String getFavoritesJSON(Context context)
	{
		String favs= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
				getString("favoritesJSON","{ \"data\":[ ] }"); //get the favorites
		return favs;
	}
	
	/**
	 * get all favorites as a JSONArray
	 */
	public static JSONArray getFavsArray(Context context)
	{
		String favs= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
				getString("favoritesJSON","{ \"data\":[ ] }"); //get the favorites
		JSONObject object= Utils.parseJSON(favs);
		JSONArray favs_array;
		try {
			// favs_array is null when "data" is missing or is not an array.
			favs_array = object.getJSONArray("data");
		} catch (JSONException e) {
			Utils.log_e("favs", "Error in getting JSON "+favs.toString());
			Utils.log_printStackTrace(e);
			favs_array= null;
		}
		return favs_array;
	}
	
	/**
	 * get all favorites as a JSONObject that we later will use to add additional info and store this to preferences
	 */
	public static JSONObject getFavsDict(Context context)
	{
		String favs= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
				getString("favoritesJSON","{ \"data\":[ ] }"); //get the favorites
		// Each call parses a fresh object, so changes to it reach the preferences only when a
		// caller stores it back.
		JSONObject json= Utils.parseJSON(favs);
		return json;
	}
	

	//downloads the effect info for the given id and returns its json object
	static JSONObject fav_getJSON(String id, Context context, String query)
	{

		// id is appended directly to query. For example, query "q/", id "12" and locale "en" give
		// "q/12?lang=en", so query must end with its own separator.
		Utils.log_i("favs", "query "+query+id+"?lang="+Utils.getLocale(context));
		BufferedReader r= null;
		InputStream is;
		String response= "";
		try {
		    is = (InputStream) new URL(query+id+"?lang="+Utils.getLocale(context)).getContent();
		    r = new BufferedReader(new InputStreamReader(is));
		} catch (Exception e) {
			Utils.log_e("favs", "Error getting xml for fav id "+id);
			Utils.log_printStackTrace(e);
		}


		// r is null when opening the URL failed. response then stays "" and the result comes from
		// getJSONObject("").
		if(r!= null)
		{
			String line = "";
			StringBuilder total = new StringBuilder();
			try {
				// Lines are joined without separators, which does not change how the JSON text is
				// read.
				while ((line = r.readLine()) != null) {
				    total.append(line);
				}
			} catch (IOException e) {
				Utils.log_e("favs", "Error in reading xml from fav id "+id);
			} finally {
	            try {
	                r.close();
	            } catch (IOException e) {
	            	Utils.log_e("favs", "Error in closing r");
	            }
	        }
			// Return full string
			response= total.toString();
		}
		
		return getJSONObject(response);
	}
	
	/**
	 * gets json object value
	 */
	public static JSONObject getJSONObject(String json_one) {
		Utils.log_e("favs", " json "+json_one);
		JSONObject object= Utils.parseJSON(json_one);
		try {
			// Only the first element of "data" is returned. A JSONException, or a null parse
			// result (NullPointerException), makes this return null.
			return (JSONObject) object.getJSONArray("data").get(0);
		} catch (JSONException e) {
			Utils.log_e("favs", "Error in getting JSON "+json_one.toString());
			Utils.log_printStackTrace(e);
		}
		catch(NullPointerException e)
		{
			Utils.log_e("favs", "Null pointer "+json_one.toString());
			Utils.log_printStackTrace(e);
		}
		return null;
	}
	
	public static void clearFavs_showDialogSure(final Activity act)
	{

    	new AlertDialog.Builder(act)
			.setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(act.getString((R.string.clear_favorites)))
		    .setCancelable(true)
		    .setMessage(act.getString(R.string.sure_confirm))
		    .setPositiveButton(R.string.ok_normal, new DialogInterface.OnClickListener() { //clear favorites
		        public void onClick(DialogInterface dialog, int which) { 
		            clearFavorites(act);
		            Toast.makeText(act, R.string.favorites_cleared, Toast.LENGTH_SHORT).show();
					// getIntent still returns this activity's intent after finish(), so the
					// relaunch below reuses it.
					act.finish();
					Intent i= act.getIntent();
					i.putExtra("openFavs", true);
					act.startActivity(i);
		        }
		     })
		    .setNegativeButton(act.getString(R.string.no), new DialogInterface.OnClickListener() { //cancel
		        public void onClick(DialogInterface dialog, int id) {
		        	//do nothing
		        }
		     })
		        .show();

	}

}
