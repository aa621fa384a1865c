/*
 * Pages through the server's images as the grid scrolls. bringImages sets loading and starts a
 * worker. The worker fetches page currentPage into limages, updates morePages and currentPage, and
 * always posts gotImages. gotImages moves limages into images and clears loading. The scroll
 * listener calls bringImages at the end of the grid only while morePages is true and loading is
 * false, so at most one fetch runs at a time.
 */
package com.lanritro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.images.LazyAdapterGrid;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A grid of the server's images for chosenCat: backgrounds (type 1, chosenCat is a query suffix such
 * as "", "?new=" or "?cat=nature") or the stickers of a subcategory (type 2, chosenCat is its id).
 * A tap returns the image URL as chosenBg and echoes chosenCat. Pages load as the grid scrolls to
 * its end; an empty page ends the paging.
 */
public class MainLazyMenu extends ActionBarActivity {

	String chosenCat;
	int type;
	/**
	 * Pages count from 1, and the counter advances only after a page parses.
	 */
	int currentPage = 1;
	/**
	 * morePages becomes false after an empty page or an error, which ends the paging.
	 */
	boolean morePages = true, loading = false;

	ArrayList<String> images = new ArrayList<String>();
	/**
	 * Staging list filled by the worker and emptied into images on the UI thread.
	 */
	ArrayList<String> limages = new ArrayList<String>();
	LazyAdapterGrid adapter;

	private Runnable gotImages = new Runnable() {
		@Override
		public void run() {
			images.addAll(limages);
			limages.clear();
			adapter.notifyDataSetChanged();
			loading = false;
		}
	};

	private Runnable getImages = new Runnable() {
		@Override
		public void run() {
			// For example, type 1 on page 2 with chosenCat "?new=" requests backgrounds/2?new=,
			// and type 2 with chosenCat "7" requests stickers/2?subcatid=7.
			String url = type == 1 ? "http://api.stickers.example/json/backgrounds/" + currentPage + chosenCat
					: "http://api.stickers.example/json/stickers/" + currentPage + "?subcatid=" + chosenCat;
			try {
				JSONArray entries = Util.parseJson(new XmlLoader(getBaseContext()).getXml(url, 86400000L)).getJSONArray("data");
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.getJSONObject(i);
					// Each image address is the entry's base followed by its src.
					limages.add(entry.getString("base") + entry.getString("src"));
				}
				morePages = entries.length() > 0;
				currentPage++;
			} catch (FacebookError e) {
				morePages = false;
				Utils.log_printStackTrace(e);
			} catch (Exception e) {
				morePages = false;
				Utils.log_printStackTrace(e);
			}
			// Posted even after an error, so loading is always cleared.
			runOnUiThread(gotImages);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fbphotos);
		Utils.setTitleSupport(this, getString(R.string.app_name), 0);

		chosenCat = getIntent().getStringExtra("chosenCat");
		// A missing type falls back to 1, which means backgrounds.
		type = getIntent().getIntExtra("type", 1);

		GridView grid = (GridView) findViewById(R.id.gridview);
		grid.setColumnWidth(Utils.dpToPixels(this, 65));
		grid.setNumColumns(GridView.AUTO_FIT);
		adapter = new LazyAdapterGrid(this, images, null, null, 0);
		grid.setAdapter(adapter);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("chosenBg", images.get(position));
				resultIntent.putExtra("chosenCat", chosenCat);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});

		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// Fires when the last item is visible: first 20, visible 12, total 32 loads the
				// next page. total > 0 skips the empty grid before the first page arrives.
				if (morePages && !loading && total > 0 && first + visible >= total) bringImages();
			}
		});

		// The first page loads at once; later pages come from scrolling.
		bringImages();
	}

	void bringImages() {
		// Set on the UI thread before the worker starts, so scroll callbacks in between cannot
		// start a second fetch.
		loading = true;
		new Thread(null, getImages, "getImages").start();
	}
}
