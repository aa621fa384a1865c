/*
 * Loads sticker categories on a background thread and lets the user pick one. It returns the
 * chosen background together with the category that was used. getCats fills the staging lists
 * lcats and lcatsid off the UI thread, then posts gotCats, which copies them into cats and catsid,
 * the lists the adapter reads. Row 0 is always a "last chosen" entry. Tapping it with a known last
 * category opens MainLazyMenu directly; every other tap opens ChooseStickerSubcat. An OK result
 * from either child is forwarded with its category stored as "lastChosenCat".
 */
package com.lanritro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseStickerCat extends ActionBarActivity {

	/**
	 * Request code used for both child launches and matched in onActivityResult.
	 */
	protected static final int STICKER = 0;

	EfficientAdapter adapter;
	String chosenPhoto;

	/**
	 * Row-aligned lists read by the adapter and the click listener. They are only modified inside
	 * gotCats, on the UI thread.
	 */
	ArrayList<String> cats, catsid;
	/**
	 * Staging lists written by the worker thread before gotCats copies them.
	 */
	ArrayList<String> lcats, lcatsid;

	/**
	 * Runs on the UI thread. It appends the staged entries to the displayed lists, then refreshes
	 * the ListView.
	 */
	private Runnable gotCats = new Runnable() {
		@Override
		public void run() {

			for (int i=0; i<lcats.size(); i++) {
				cats.add(lcats.get(i));
				catsid.add(lcatsid.get(i));
			}

			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	};

	private Runnable getCats = new Runnable() {
		@Override
		public void run() {

			// Cache lifetime in milliseconds: 24 * 60 * 60 * 1000 = 86400000, which is 24 hours.
			Long ttl = 86400000L;

			XmlLoader xml = new XmlLoader(getBaseContext());
			String response = xml.getXml("http://api.stickers.example/json/sticker_cats/1", ttl);

			// This row is added before parsing, with id "0", so row 0 exists even when the request
			// or the parse fails.
			lcats.add(getString(R.string.last_chosen));
			lcatsid.add("0");

			try {
				// If parsing fails, or "data" is missing, the outer catch is reached and only the
				// last-chosen row remains.
				JSONObject object = Util.parseJson(response);

				JSONArray thecats = object.getJSONArray("data");

				for (int i=0; i<thecats.length(); i++) {

					try {

						// The "Backgrounds" category is left out. The first server entry gets the
						// localized new/popular label but keeps its own catid. The id is added
						// first, so an entry without one adds no name either.
						if (!thecats.getJSONObject(i).getString("name").equals("Backgrounds")) {
							lcatsid.add(thecats.getJSONObject(i).getString("catid"));

							if (i == 0)
								lcats.add(getString(R.string.new_popular));
							else {
								lcats.add(thecats.getJSONObject(i).getString("name"));
							}
						}
					} catch (JSONException e) {

					}
				}

			} catch (FacebookError e) {
				Utils.log_printStackTrace(e);

			} catch (Exception e){
				Utils.log_printStackTrace(e);
			}

			// Posted whether or not parsing succeeded, so the list always shows at least row 0.
			runOnUiThread(gotCats);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.cats);
		Utils.setTitleSupport(this, getString(R.string.choose_short), 0);

		cats = new ArrayList<String>();
		catsid = new ArrayList<String>();

		lcats = new ArrayList<String>();
		lcatsid = new ArrayList<String>();

		ListView lv = (ListView) findViewById(R.id.ListView01);

		adapter = new EfficientAdapter(this);

		lv.setAdapter(adapter);

		// The launching intent must carry extras. "lastChosenCat" itself may be absent, which
		// leaves it null.
		final String lastChosenCat = getIntent().getExtras().getString("lastChosenCat");

		Utils.log_d("StickerCat", "last chosen "+lastChosenCat);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Without a last category, row 0 falls through to the subcategory screen with
				// catid "0".
				if (position == 0 && lastChosenCat != null) {

					Intent myIntent = new Intent(view.getContext(), MainLazyMenu.class);

					myIntent.putExtra("chosenCat", lastChosenCat);
					myIntent.putExtra("type", 2);
					startActivityForResult(myIntent, STICKER);

				} else {

					Intent myIntent = new Intent(view.getContext(), ChooseStickerSubcat.class);
					// catsid is row-aligned with cats, so position picks the id of the tapped
					// label.
					myIntent.putExtra("chosenCatId", catsid.get(position));
					myIntent.putExtra("from", "ChooseStickerCat");
					startActivityForResult(myIntent, STICKER);
				}
			}
		});

		// Loading starts once the listener is set. The list stays empty until gotCats runs.
		bringCats();
	}

	public void bringCats() {
		// A new named thread keeps the network request off the UI thread.
		Thread thread = new Thread(null, getCats, "getCats");
		thread.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// See which child activity is calling us back. 

		if (resultCode == RESULT_OK && requestCode == STICKER) {

			Intent resultIntent = new Intent();

			resultIntent.putExtra("chosenBg", data.getStringExtra("chosenBg"));
			// The child's "chosenCat" is returned under "lastChosenCat", the same key onCreate
			// reads from its own extras.
			resultIntent.putExtra("lastChosenCat", data.getStringExtra("chosenCat"));
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}


	private class EfficientAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Zero until gotCats has copied the staged entries.
			return cats.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		// get a view that displays the data at the specified position 
		public View getView(int position, View convertView, ViewGroup parent) {

			// A ViewHolder keeps references to children views to avoid unnecessary calls  
			ViewHolder holder;

			// Check if we need to create a new view    
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.scat, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				// convertView is not null, so we use it and retrieve the reference
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(cats.get(position));

			return convertView;
		}

		class ViewHolder 
		{ 
			TextView text;
		}
	}
}
