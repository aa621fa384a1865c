/*
 * Shows a grid of server-side effects and returns the chosen photo with an effect applied. A
 * worker thread loads the effect list into local lists, and the UI thread then copies them into
 * the three parallel lists the adapter reads. A tap shows a progress dialog and runs applyEffect
 * on a second worker. applyEffect uploads the photo, saves the reply and posts the outcome back to
 * the UI thread, which closes the dialog and then either finishes with the new path or shows an
 * error.
 */
package com.lanritro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.images.LazyAdapterGrid;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Save;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;

/**
 * Lists the server's effects with their previews. A tap sends chosenPhoto (the selected layer) with
 * the effect id to the server, which applies the effect; the processed image is downloaded to the
 * cache and returned as chosenPhoto. Back or a failure returns nothing.
 */
public class ChooseEffectCat extends ActionBarActivity {

	String chosenPhoto;
	/**
	 * Parallel lists: index i of each one describes the same effect. The adapter reads thumbs and
	 * names, and the click handler reads effids at the tapped position. They are appended to only
	 * on the UI thread.
	 */
	ArrayList<String> effids = new ArrayList<String>(), names = new ArrayList<String>(),
			thumbs = new ArrayList<String>();
	LazyAdapterGrid adapter;
	/**
	 * Shown on each tap and dismissed by the UI runnable that applyEffect posts.
	 */
	ProgressDialog pd;

	/**
	 * Runs on a worker thread and collects into local lists, so the shared lists are never touched
	 * off the UI thread.
	 */
	private Runnable getEffects = new Runnable() {
		@Override
		public void run() {
			final ArrayList<String> lids = new ArrayList<String>(), lnames = new ArrayList<String>();
			try {
				// The reply must hold a "data" array of objects with "effid" and "name". An
				// exception is logged and the lists are still handed to the UI thread.
				JSONArray entries = Util.parseJson(new XmlLoader(getBaseContext())
						.getXml(Constants.ApiUrlJson + "effects/1", 86400000L)).getJSONArray("data");
				for (int i = 0; i < entries.length(); i++) {
					lids.add(entries.getJSONObject(i).getString("effid"));
					lnames.add(entries.getJSONObject(i).getString("name"));
				}
			} catch (FacebookError e) {
				Utils.log_printStackTrace(e);
			} catch (Exception e) {
				Utils.log_printStackTrace(e);
			}
			runOnUiThread(new Runnable() {
				public void run() {
					for (int i = 0; i < lids.size(); i++) {
						effids.add(lids.get(i));
						names.add(lnames.get(i));
						// The preview address is the previews folder plus the effect id and
						// ".jpg", so id 12 gives 12.jpg.
						thumbs.add("http://cdn.vendor.example/cdn/images/effect_previews/" + lids.get(i) + ".jpg");
					}
					adapter.notifyDataSetChanged();
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fbphotos);
		Utils.setTitleSupport(this, getString(R.string.choose_category), 0);

		// A local file path that applyEffect uploads as the image part.
		chosenPhoto = getIntent().getStringExtra("chosenPhoto");

		GridView grid = (GridView) findViewById(R.id.gridview);
		// With AUTO_FIT the column count follows the grid width; about 390dp fits three 130dp
		// columns.
		grid.setColumnWidth(Utils.dpToPixels(this, 130));
		grid.setNumColumns(GridView.AUTO_FIT);
		// The adapter holds these same list objects, so appending to them and calling
		// notifyDataSetChanged shows new items.
		adapter = new LazyAdapterGrid(this, thumbs, names, null, 1);
		grid.setAdapter(adapter);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Indeterminate and not cancelable, so it blocks further taps until applyEffect's
				// UI runnable dismisses it.
				pd = ProgressDialog.show(ChooseEffectCat.this, null, getString(R.string.processing), true);
				new Thread(null, new Runnable() {
					public void run() {
						applyEffect(effids.get(position));
					}
				}, "applyEffect").start();
			}
		});

		// Started after the adapter is set, because getEffects ends by notifying it.
		new Thread(null, getEffects, "getEffects").start();
	}

	/**
	 * Posts the photo and the effect id, and writes the processed image the server answers into
	 * the cache's images folder.
	 */
	void applyEffect(String effid) {
		// Stays null unless a 200 reply is fully written to a file; null leads to the error toast.
		String result = null;
		try {
			HttpPost post = new HttpPost(Constants.ServerPage + "/main/effect");
			// Multipart body: the photo file as "image" and the effect id as the text field
			// "effid".
			post.setEntity(MultipartEntityBuilder.create().addPart("image", new FileBody(new File(chosenPhoto)))
					.addTextBody("effid", effid).build());
			HttpResponse response = HttpClientBuilder.create().build().execute(post);
			// Any other status leaves result null.
			if (response.getStatusLine().getStatusCode() == 200) {
				String cachepath = IOUtils.getCacheDirectory(this) + "/images";
				// Creates the images folder on first use.
				new File(cachepath).mkdirs();
				result = Save.selectTempFilename(this, cachepath, "effect", "png", Adjust.MAX_EFFECTS);
				FileOutputStream os = new FileOutputStream(result);
				Utils.CopyStream(response.getEntity().getContent(), os);
				os.close();
			}
		} catch (Exception e) {
			// Reset so that a path whose write failed partway is never returned.
			result = null;
			Utils.log_printStackTrace(e);
		}
		final String processed = result;
		runOnUiThread(new Runnable() {
			public void run() {
				// Dismissed on both outcomes, before the branch.
				pd.dismiss();
				if (processed == null) {
					// On failure the activity stays open, so the user can try another effect.
					Toast.makeText(ChooseEffectCat.this, getString(R.string.error_short), Toast.LENGTH_SHORT).show();
					return;
				}
				Intent resultIntent = new Intent();
				// The caller gets the new path under the same extra name it passed in.
				resultIntent.putExtra("chosenPhoto", processed);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});
	}
}
