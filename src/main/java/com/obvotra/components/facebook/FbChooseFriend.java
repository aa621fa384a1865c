/*
 * Lists the friends from a Graph reply passed in the "friends" extra, each row showing a name and
 * the friend's large profile picture. Tapping a row requests that friend's albums and opens
 * FbChooseAlbum with the reply. The three lists are filled together, and the tapped position
 * selects an id from friendsIdList. When FbChooseAlbum hands back a photo path, this screen
 * forwards it with a "whereFrom" extra and closes.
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

public class FbChooseFriend extends ActionBarActivity {

	/**
	 * Ids used for the albums request, names shown as captions, and picture URLs shown as images,
	 * all indexed by row.
	 */
	ArrayList<String> friendsIdList;
	ArrayList<String> friendsList;
	ArrayList<String> friendsTagList;
	ListView list;
	FbLazyAdapter adapter;
    String friends;
    String cover_photo;
    String friendId;
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.fbfriends);

        Utils.setTitleSupport(this, getString(R.string.choose_friend), R.id.facebook_text);
	    //Check Facebook authentication
        mFacebook = new Facebook(Fb.getAppId(this));
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        // The picture URLs built below append mFacebook.getAccessToken(), read after restore has
        // run on this object.
        FbSessionStore.restore(mFacebook, this);
	    
	    list=(ListView)findViewById(R.id.ListView01);
        
        friendsList = new ArrayList<String>();
        friendsTagList = new ArrayList<String>();
        friendsIdList = new ArrayList<String>();
        
        Bundle extras = getIntent().getExtras(); 
        friends = extras.getString("friends");
        JSONObject jObj;
        try {
            // A Graph error reply surfaces as FacebookError and malformed JSON as JSONException.
            // In either case the lists stay empty and no rows are shown.
            jObj = Util.parseJson(friends);
            JSONArray friendsData = jObj.getJSONArray("data");
            // friendsList always gets exactly one entry per JSON element, either the picture URL or
            // an empty string.
            for (int i = 0; i < friendsData.length(); i++) {
                try {
                    friendId = friendsData.getJSONObject(i)
                            .getString("id");
                    friendsIdList.add(friendId);
                    friendsTagList.add(friendsData.getJSONObject(i).getString("name"));
                    friendsList.add("https://graph.facebook.com/" + friendId
                            + "/picture?type=large&access_token="
                            + mFacebook.getAccessToken());
                } catch (JSONException e) {
                    friendsList.add("");
                    friendsIdList.add("");
                    friendsTagList.add("");
                }
            }
        } catch (FacebookError e) {
            Utils.log_w("Facebook-Example", "Facebook Error: " + e.getMessage());
        } catch (JSONException e) {
            Utils.log_printStackTrace(e);
        }

	    adapter=new FbLazyAdapter(this, friendsList, friendsTagList);
	    list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
				// Example: tapping a row with id "7" requests "7/albums". The reply reaches
				// FbChooseAlbum under the same "albums" extra that Fb uses for me/albums.
				mAsyncRunner.request(friendsIdList.get(position) + "/albums",
						new FriendRequestListener());
            }
        });
	}

	public class FriendRequestListener extends BaseRequestListener {
	    public void onComplete(final String response, final Object state) {
	        FbChooseFriend.this.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                Intent myIntent = new Intent(FbChooseFriend.this,
                    FbChooseAlbum.class);
	                myIntent.putExtra("albums", response);
	                startActivityForResult(myIntent, 12);
	            }
	        });

	    }
	}
	
	/**
	 * When FbChooseAlbum closes without a result, data is null and the thrown exception is
	 * swallowed, leaving the friend list open for another choice.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 12) {
			try {
				Intent myIntent = new Intent();
				myIntent.putExtra("chosenPhoto", data.getStringExtra("chosenPhoto"));
				myIntent.putExtra("whereFrom", 2);
				setResult(RESULT_OK,myIntent);
				adapter=null;
				list.setAdapter(null);
				finish();
			} catch (Exception e) {
			
			}
		}
	}
}
