/*
 * Lists the albums from a Graph reply passed in the "albums" extra, each row showing the album
 * name and its cover picture. Tapping a row requests that album's photos and opens FbChoosePhoto
 * with the reply. The three lists are filled together, element by element, and the tapped position
 * selects from albumsIdList. The photo path that FbChoosePhoto returns is passed straight back to
 * whichever screen opened this one.
 */
package com.obvotra.components.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.R;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbChooseAlbum extends ActionBarActivity {

	ListView list;
	FbLazyAdapter adapter;
    String albums;
    String cover_photo;
    String chosenEffect;
    String chosenEffectU;
    String chosenEffectTt;
    /**
     * albumsIdList holds ids for the photos request, albumsTagList the names shown as captions,
     * and albumsList the cover URLs shown as images.
     */
    ArrayList<String> albumsIdList;
    ArrayList<String> albumsList;
    ArrayList<String> albumsTagList;

	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.fbalbums);
        
        Utils.setTitleSupport(this, getString(R.string.choose_album), R.id.facebook_text);
	    //Check Facebook authentication
        mFacebook = new Facebook(Fb.getAppId(this));
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        // The cover URLs below embed mFacebook.getAccessToken(), read after restore has run on
        // this object.
        FbSessionStore.restore(mFacebook, this);
	    
	    list=(ListView)findViewById(R.id.ListView01);
        
        albumsList = new ArrayList<String>();
        albumsTagList = new ArrayList<String>();
        albumsIdList = new ArrayList<String>();
        
        Bundle extras = getIntent().getExtras(); 
        albums = extras.getString("albums");
        JSONObject jObj;
        try {
            // Util.parseJson reports a Graph error reply as FacebookError. In that case, as with
            // malformed JSON, the lists stay empty and no rows are shown.
            jObj = Util.parseJson(albums);
            JSONArray thealbums = jObj.getJSONArray("data");
            for (int i = 0; i < thealbums.length(); i++) {
                try {
                    // An empty album has no cover photo: its row keeps its id and name.
                    cover_photo = thealbums.getJSONObject(i)
                            .optString("cover_photo");
                    albumsIdList.add(thealbums.getJSONObject(i).getString(
                        "id"));
                    albumsTagList.add(thealbums.getJSONObject(i).getString(
                        "name"));
                    albumsList.add(cover_photo.equals("") ? "" : "https://graph.facebook.com/" + cover_photo
                            + "/picture?access_token="
                            + mFacebook.getAccessToken());
                } catch (JSONException e) {
                    // A malformed entry adds an empty string to each list, giving a blank row.
                    albumsList.add("");
                    albumsIdList.add("");
                    albumsTagList.add("");
                }
            }
        } catch (FacebookError e) {
            Utils.log_w("Facebook-Example", "Facebook Error: " + e.getMessage());
        } catch (JSONException e) {
            Utils.log_printStackTrace(e);
        }

	    adapter=new FbLazyAdapter(this, albumsList, albumsTagList);
	    list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Example: tapping the row whose id is "42" requests "42/photos".
                mAsyncRunner.request(
            		albumsIdList.get(position)+"/photos",
            		new AlbumRequestListener());
            }
        });
	}

	public class AlbumRequestListener extends BaseRequestListener {
	    public void onComplete(final String response, final Object state) {
	        FbChooseAlbum.this.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                Intent myIntent = new Intent(
                        FbChooseAlbum.this,FbChoosePhoto.class);
	                // The reply goes on unparsed, and FbChoosePhoto reads its "data" array.
	                myIntent.putExtra("chosenAlbum", response);
	                startActivityForResult(myIntent, 12);
	            }
	        });
	    }
	}
	
	/**
	 * If FbChoosePhoto set no result, data is null, the exception is logged and this list stays
	 * open. Otherwise the chosen path is forwarded and the list is detached before finishing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 12) {
			try {
				Intent myIntent = new Intent();
				myIntent.putExtra("chosenPhoto", data.getStringExtra("chosenPhoto"));
				setResult(RESULT_OK,myIntent);
				adapter.notifyDataSetChanged();
				list.setAdapter(null);
				finish();
			} catch (Exception e) {
				Utils.log_e("FBChooseAlbum", "Error in activity result");
			}
		}
	}

}
