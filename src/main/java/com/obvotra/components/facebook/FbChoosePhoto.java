/*
 * Shows the photos of one album, from a Graph reply in the "chosenAlbum" extra, as a grid of
 * thumbnails with 65dp columns. Tapping a cell downloads the full-size image on a background task
 * and re-encodes it as JPEG into a numbered file in the app cache. That file's path is returned as
 * "chosenPhoto" before the screen closes. Cache files are reused in rotation: once slots 0 to 29
 * are all taken, they are cleared and numbering starts again at zero.
 */
package com.obvotra.components.facebook;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.R;
import com.obvotra.components.images.LazyAdapterGrid;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbChoosePhoto extends ActionBarActivity {

    GridView list;
    /**
     * albumsTagList holds each photo's "source" URL used for the download, and albumsList its
     * "picture" URL shown in the grid, both indexed by cell.
     */
    ArrayList<String> albumsTagList;
    ArrayList<String> albumsList;
    LazyAdapterGrid adapter;
    String chosenAlbum;
    String cover_photo;
    private Facebook mFacebook;
    public static final String PREFIX_FB_TEMP = "face_image_cache";
    
    /**
     * Half the width left over after fitting whole 65dp columns, evaluated left to right as (dw %
     * px) / 2. Example: a 1080px display with 65dp = 195px leaves 1080 % 195 = 105, so the padding
     * is 52.
     */
    public int leftPadding() {
        Display display = getWindowManager().getDefaultDisplay();
        int dw = Utils.getWidthOverrided(display);
        return (dw % Utils.dpToPixels(this, 65)/2);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The usable width changes on rotation, so the column width and padding are applied again.
        list.setColumnWidth(Utils.dpToPixels(this, 65));
        list.setPadding(leftPadding(), 0, 0, 0);
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.fbphotos);

        Utils.setTitleSupport(this,
			getString(R.string.choose_photo), R.id.facebook_text);
	    //Check Facebook authentication
        mFacebook = new Facebook(Fb.getAppId(this));        
        FbSessionStore.restore(mFacebook, this);

	    list=(GridView)findViewById(R.id.gridview);

        list.setColumnWidth(Utils.dpToPixels(this, 65));
        list.setNumColumns(GridView.AUTO_FIT);
        list.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        list.setPadding(leftPadding(), 0, 0, 0);

        albumsList = new ArrayList<String>();
        albumsTagList = new ArrayList<String>();
        
        Bundle extras = getIntent().getExtras(); 
        chosenAlbum = extras.getString("chosenAlbum");
        JSONObject jObj;
        try {
            jObj = Util.parseJson(chosenAlbum);
            JSONArray photos = jObj.getJSONArray("data");
            for (int i = 0; i<photos.length();i++) {
                try {
                    // An entry lacking either field adds an empty string to each list.
                    albumsTagList.add(photos.getJSONObject(i).getString("source"));
                    albumsList.add(photos.getJSONObject(i).getString("picture"));
                } catch(JSONException e) {
                    albumsList.add("");
                    albumsTagList.add("");
                }
            }
         } catch (FacebookError e) {
                Utils.log_w("Facebook","Facebook Error: " + e.getMessage());

		} catch (JSONException e) {
            Utils.log_printStackTrace(e);
            Utils.log_w("Facebook","JSON Error: " + e.getMessage());
		}

	    adapter=new LazyAdapterGrid(this, albumsList, null, null, 0);
	    list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            URL photoUrl = null;
	            try {
                    photoUrl = new URL(albumsTagList.get(position));
	            } catch (MalformedURLException e) {
	                Utils.log_e("Fb", "Error in photo URL: " + albumsTagList.get(position));
                    Utils.log_printStackTrace(e);
	            }
	            // Each tap starts a new task, so the download and file write happen off the UI
	            // thread.
	            new GetFacebookPhoto().execute(photoUrl);
	        }
	    });
	}
	
	private class GetFacebookPhoto extends AsyncTask<URL, Integer, File> {
	    
        private static final int MAX_FB_TEMP = 30;
	    
		protected File doInBackground(URL... requested_url) {
			
			File cachedir = IOUtils.getCacheDirectory(FbChoosePhoto.this);
			String cachedir_path = cachedir.getAbsolutePath();
            File photoFile = new File(cachedir_path, PREFIX_FB_TEMP + "0");
            
			// find the first free cache slot
			int last_file = 1;
			// Slots are probed from 0 upward: photoFile ends on the first missing one and
			// last_file one past it. Example: with files 0 to 4 present, photoFile is slot 5 and
			// last_file is 6.
			while (photoFile.exists()) {
                photoFile = new File(cachedir_path, PREFIX_FB_TEMP + last_file);
				++last_file;
			}
			// last_file reaches 31 only when slots 0 to 29 are all present, and then every slot up
			// to the free one is deleted and slot 0 is used. With 0 to 28 present, slot 29 is used
			// and nothing is deleted.
			if (last_file > MAX_FB_TEMP) {
				for(int i = 0;i<last_file;++i){
					File f = new File(cachedir_path, PREFIX_FB_TEMP+ i);
					if (f.exists())
						f.delete();
				}
				last_file = 0;
                photoFile = new File(cachedir_path, PREFIX_FB_TEMP + last_file);
			}
            
            try {
                InputStream is = requested_url[0].openStream();
                Bitmap bmp = null;
                BitmapHelper bh = BitmapHelper.getInstance();
                bmp = bh.decodeStream(is, requested_url[0].toString());
                
                // The cache directory is created if needed before the output stream is opened in
                // it.
                File p = new File(cachedir_path, "");
                if (!p.exists())
                    p.mkdirs();
                FileOutputStream out = new FileOutputStream(photoFile);
                
                if (bmp != null) {
                    // Quality 100 keeps the re-encoded JPEG as close to the decoded bitmap as the
                    // format allows.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } else {
                    Utils.log_e("facebook", "Error getting picture");
                }
                
            } catch (FileNotFoundException e) {
                FbChoosePhoto.this.finish();
                Utils.log_printStackTrace(e);
            } catch (IOException e) {
                FbChoosePhoto.this.finish();
                Utils.log_printStackTrace(e);
            } catch (NullPointerException e){
                FbChoosePhoto.this.finish();
                Utils.log_printStackTrace(e);
            }

            
			// The slot path is returned even when the download failed; its file is then empty or
			// missing, which onPostExecute checks.
			return photoFile;
		}
	
		protected void onProgressUpdate(Integer... progress) {             
	     }
	
	    /**
	     * Runs on the UI thread and returns a path such as ".../face_image_cache3". When the file
	     * holds nothing, as after a Graph error, it tells the person and returns no photo.
	     */
	    protected void onPostExecute(File result) {
        	Intent myIntent = new Intent();
			myIntent.putExtra("chosenPhoto", result.toString() );
			// length() is 0 both for an empty file and for one that does not exist. Either case
			// shows the error toast and finishes without RESULT_OK.
			if (result.length() == 0)
				Toast.makeText(FbChoosePhoto.this, R.string.select_error, Toast.LENGTH_SHORT).show();
			else
				setResult(RESULT_OK, myIntent);

			// The grid is detached from its adapter before the activity finishes.
			adapter=null;
			list.setAdapter(null);
			finish();
        }

	}
}
