/*
 * Shows a fixed list of background categories and hands the chosen background back to the caller.
 * CATS and IDCATS are parallel arrays: list row i shows the label CATS[i] and is keyed by
 * IDCATS[i]. The first two rows finish at once with "remove" or "plaincolor" as the "chosenBg"
 * result. Any other row opens MainLazyMenu with a query fragment built from its id. When that
 * child returns OK for request code 1, its "chosenBg" is passed on as this activity's result.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.utils.Utils;

public class ChooseBgCat extends ActionBarActivity {

	/**
	 * Labels for the list rows. This array must keep the same length and order as IDCATS, because
	 * both are indexed by the same list position.
	 */
	static final int[] CATS = {R.string.remove_current3, R.string.plain_color, R.string.new_, 
		R.string.popular, R.string.abstract_cat, 
		R.string.building, R.string.billboard, R.string.christmas, 
		R.string.easter, R.string.halloween, R.string.food, 
		R.string.frame, R.string.hearts, R.string.misc, 
		R.string.movies, R.string.children, R.string.museum,
		R.string.nature, R.string.new_year, R.string.love, 
		R.string.shop, R.string.space, R.string.street,
		R.string.backgrounds};

	/**
	 * Category keys. Indices 0 and 1 are handled before the query is built, so their strings are
	 * never sent on.
	 */
	static final String[] IDCATS = {"remove_current", "plain_color", "new", "popular", "abstract", "building", 
		"billboard", "christmas", "easter", "halloween", "food",
		"frame", "hearts", "misc", "movie", "children",
		"museum", "nature", "newyear", "love", "shop",
		"space", "street", "texture"};

	private Button btnFullversion;

	/**
	 * Resolves every label through the given Context. The result is in CATS order, so names[i]
	 * matches IDCATS[i].
	 */
	public static String[] getCatNames(Context c) {

		String[] names = new String[CATS.length];

		for (int i = 0; i < CATS.length; i++) {
			names[i] = c.getString(CATS[i]);
		}

		return names;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.subcats);
		Utils.setTitleSupport(this, getString(R.string.categories), R.id.header_subcats);

		ListView lv = (ListView) findViewById(R.id.ListView01);

		EfficientAdapter adapter = new EfficientAdapter(this);

		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent myIntent = new Intent(view.getContext(), MainLazyMenu.class);
				

				// Rows 0 and 1 open no child screen. They set the result and close straight away.
				if (position == 0) {

					Intent resultIntent = new Intent();
					resultIntent.putExtra("chosenBg", "remove");
					setResult(RESULT_OK, resultIntent);
					finish();

				} else if (position == 1) {

					Intent resultIntent = new Intent();
					resultIntent.putExtra("chosenBg", "plaincolor");
					setResult(RESULT_OK, resultIntent);
					finish();

				} else {
					
					// Worked cases: position 3 ("popular") gives "", position 2 ("new") gives
					// "?new=", and position 4 gives "?cat=abstract".
					String cat;
					if (IDCATS[position].equals("popular"))
						cat = "";
					else if (IDCATS[position].equals("new"))
						cat = "?new=";
					else
						cat = "?cat="+IDCATS[position];

					myIntent.putExtra("chosenCat", cat);
					myIntent.putExtra("type", 1);
					// Request code 1 is the one onActivityResult checks before forwarding.
					startActivityForResult(myIntent, 1);
				}

			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only an OK result for request 1 is forwarded. A cancelled child leaves this list open.
		if (resultCode == RESULT_OK && requestCode == 1) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("chosenBg", data.getStringExtra("chosenBg"));
			setResult(RESULT_OK, resultIntent);
			finish();
		} 
	}

	private static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public EfficientAdapter(Context c) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(c);
			context = c;
		}

		public int getCount() {
			// The row count comes from CATS, so every label gets a row.
			return CATS.length;
		}

		public Object getItem(int position) {
			// The item is just its position; clicks are resolved through IDCATS instead.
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

			// The label is looked up on every bind, because recycled views keep the text of their
			// previous row.
			holder.text.setText(context.getString(CATS[position]));

			return convertView;
		}

		static class ViewHolder {
			TextView text;
		}
	}
}
