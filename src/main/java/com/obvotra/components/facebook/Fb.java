/*
 * Entry screen of the Facebook photo picker: it resolves the Graph app id from the host package,
 * builds a Facebook object and shows login plus two request buttons that are visible only while
 * the session is valid. The friends button fetches me/friends and opens FbChooseFriend, and the
 * albums button fetches me/albums and opens FbChooseAlbum. A chooser hands back a photo path under
 * "chosenPhoto", which this activity forwards as its own result before closing. The static APP_ID
 * is shared with the choosers through getAppId, so they reuse whatever id this screen resolved.
 */
package com.obvotra.components.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.obvotra.components.R;
import com.obvotra.components.utils.Utils;

public class Fb extends ActionBarActivity {

    /**
     * Set by getAppIdByPackage, and stays null when the package matches none of the known names.
     */
    public static String APP_ID = null;
    
    public static String photomontager_id = "YOUR_PHOTOMONTAGER_FACEBOOK_APP_ID";
    public static String pixanimator_id = "YOUR_PIXANIMATOR_FACEBOOK_APP_ID";
    public static String superbanner_id = "YOUR_SUPERBANNER_FACEBOOK_APP_ID";
    public static String photofacer_id = "YOUR_PHOTOFACER_FACEBOOK_APP_ID";
    public static String superphoto_id = "YOUR_SUPERPHOTO_FACEBOOK_APP_ID";
    public static String lanritro_id = "YOUR_LANRITRO_FACEBOOK_APP_ID";
    public static String photomodifier_id = "YOUR_PHOTOMODIFIER_FACEBOOK_APP_ID";
	
    private LoginButton mLoginButton;
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
    private Button mRequestButton;
    private Button mUserButton;
	int index;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        
        // Called for its side effect on APP_ID, which the null check below relies on.
        getAppIdByPackage(this);
        
	    if (Fb.APP_ID == null) {
	        Util.showAlert(this, "Warning", 
	                       "Facebook Applicaton ID must be " + 
	                       "specified before running this");
	    }

	    setContentView(R.layout.fbmain);
        
        Utils.setTitleSupport(this, getString(R.string.facebook_photos), R.id.facebook_text);
        mLoginButton = (LoginButton) findViewById(R.id.login);
	    mRequestButton = (Button)findViewById(R.id.requestButton);
	    mUserButton = (Button)findViewById(R.id.userButton);
        
        //Check Facebook authentication
        mFacebook = new Facebook(APP_ID);
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        // Restoring before the isSessionValid checks below means the button visibility reflects
        // the restored state.
        FbSessionStore.restore(mFacebook, this);

	    // The listeners are kept in fields so onDestroy can remove these same instances. Auth
	    // success and logout finish show or hide the two request buttons.
	    SessionEvents.addAuthListener(authListener = new SampleAuthListener());
	    SessionEvents.addLogoutListener(logoutListener = new SampleLogoutListener());
	    mLoginButton.init(this, mFacebook);

	    mRequestButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            mAsyncRunner.request("me/friends", new SampleRequestListener());
	        }
	    });
	    // INVISIBLE rather than GONE, so the layout keeps the buttons' space while logged out.
	    mRequestButton.setVisibility(mFacebook.isSessionValid() ?
	            View.VISIBLE :
	            View.INVISIBLE);

	    mUserButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            mAsyncRunner.request("me/albums", new UserSampleRequestListener());
	        }
	    });
	    mUserButton.setVisibility(mFacebook.isSessionValid() ?
	            View.VISIBLE :
	            View.INVISIBLE);

    }
 
	private SessionEvents.AuthListener authListener;
	private SessionEvents.LogoutListener logoutListener;

	@Override
	protected void onDestroy() {
		// A closed screen is no longer told of logins and logouts.
		SessionEvents.removeAuthListener(authListener);
		SessionEvents.removeLogoutListener(logoutListener);
		super.onDestroy();
	}

	public class SampleAuthListener implements SessionEvents.AuthListener {

	    public void onAuthSucceed() {
	       mRequestButton.setVisibility(View.VISIBLE);
	       mUserButton.setVisibility(View.VISIBLE);
	    }

	    public void onAuthFail(String error) {
	    }
	}
	
	public class SampleLogoutListener implements SessionEvents.LogoutListener {
	    public void onLogoutBegin() {         
	    }
	    
	    public void onLogoutFinish() {
	        mRequestButton.setVisibility(View.INVISIBLE);
            mUserButton.setVisibility(View.INVISIBLE);
	    }
	}
	
	public class SampleRequestListener extends BaseRequestListener {

	    /**
	     * The raw JSON reply is passed on unparsed as the "friends" extra, and FbChooseFriend does
	     * the parsing. The activity start is posted with runOnUiThread so it happens on the main
	     * thread whatever thread delivers the reply.
	     */
	    public void onComplete(final String response, final Object state) {
	    	Utils.log_d("Facebook-Example", "Response: " + response.toString());
	        
	    	Fb.this.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                Intent myIntent = new Intent(Fb.this, FbChooseFriend.class);
	                myIntent.putExtra("friends", response.toString());
	                // Both choosers are started with request code 12, the code onActivityResult
	                // checks for.
	                startActivityForResult(myIntent, 12);
	            }
	        });
	    }
	}
	
	public class UserSampleRequestListener extends BaseRequestListener {
	    public void onComplete(final String response, final Object state) {
	        Fb.this.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                Intent myIntent = new Intent(Fb.this, FbChooseAlbum.class);
	                myIntent.putExtra("albums", response.toString());
	                startActivityForResult(myIntent, 12);
	            }
	        });
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every result goes to the Facebook object first so an authorisation flow can complete,
		// and a chooser result is then handled below.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
		
		// When a chooser closes without setting a result, data is null and reading it throws. The
		// empty catch swallows that, and this screen stays open for another choice.
		if (requestCode == 12) {
			try {
				Intent myIntent = new Intent();
				myIntent.putExtra("chosenPhoto", data.getStringExtra("chosenPhoto"));
				myIntent.putExtra("whereFrom", 2);
				setResult(RESULT_OK,myIntent);
				finish();
			} catch (Exception e) {
			
			}
		}
	}
	
	/**
	 * Lets the chooser screens get the id, resolving it from the package only when no earlier call
	 * has set it.
	 */
	public static String getAppId(Activity activity) {
        if (Fb.APP_ID != null) {
            return Fb.APP_ID;
        } else {
            return getAppIdByPackage(activity);
        }
    }
    
    /**
     * Only pixanimator needs an exact name; the rest match by prefix, so "com.lanritro.free" gets
     * lanritro_id. An unknown package leaves APP_ID as it was.
     */
    private static String getAppIdByPackage(Activity activity) {
        String app_name = activity.getApplication().getPackageName();
        
        Utils.log_d("FB", "app_name: " + app_name);
        
        if (app_name.equals("com.obvotra.pixanimator")) {
            APP_ID = pixanimator_id;
        } else if (app_name.startsWith("com.photomontager")) {
            APP_ID = photomontager_id;
        } else if (app_name.startsWith("com.superbanner")) {
            APP_ID = superbanner_id;
        } else if (app_name.startsWith("com.photofacer")) {
            APP_ID = photofacer_id;
        } else if (app_name.startsWith("com.superphoto")) {
            APP_ID = superphoto_id;
        } else if (app_name.startsWith("com.lanritro")) {
            APP_ID = lanritro_id;
        } else if (app_name.startsWith("com.moonlightingio.photomodifier")) {
            APP_ID = photomodifier_id;
        }
        
        Utils.log_d("FB", "app_id: " + APP_ID);
        
        return APP_ID;
    }
}
