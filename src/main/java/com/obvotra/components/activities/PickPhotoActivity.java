/*
 * Lets the user pick a photo from the gallery, the camera or a Facebook screen. The photo then
 * either goes to the subclass-supplied next_activity or, when the from extra is 12, goes back to
 * the caller as a result. onCreate reads the launching intent and wires the three buttons; each
 * starts a picker with startActivityForResult, and onActivityResult turns its result into an image
 * path. selectedImage carries the camera output URI across recreation through the saved instance
 * state. The layout follows the display rotation, and the camera button is hidden on devices
 * without a camera.
 */
package com.obvotra.components.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.facebook.Fb;
import com.obvotra.components.utils.Utils;

public abstract class PickPhotoActivity extends ActionBarActivity {
	/**
	 * Request codes that onActivityResult uses to tell the three sources apart.
	 */
	private static final int GALLERY = 0;
	private static final int CAMERA = 1;
	private static final int FACEBOOK = 2;
	public Uri uriPhoto;
	/**
	 * Set from the gallery result or, for the camera, to the MediaStore row the capture writes
	 * into.
	 */
	public Uri selectedImage;
	ImageView view;
	PointF start = new PointF();
	PointF end = new PointF();
	Float scale = 1.0f;
	Matrix oldMatrix = new Matrix();
	Matrix matrix = new Matrix();
	Boolean fromCamera = false;
	Toast t = null;

	private Button btnGallery;
	private Button btnCamera;
	private Button btnFacebook;

	private String chosenEffect = null;

	int from = 1;
	/**
	 * Activity opened with the chosen photo when from is not 12; subclasses are left to assign it.
	 */
	public Class<?> next_activity = null;

	/**
	 * Read from the extras only when from is 12.
	 */
	int index;

	/**
	 * Called when the activity handles the configuration change itself. Re-inflating the layout
	 * leaves the new buttons without listeners, so the loop below forwards their clicks to the
	 * buttons wired in onCreate.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);	
		Display display = windowManager.getDefaultDisplay();
		
		// Rotations of 0 and 180 use the portrait layout; 90 and 270 use the landscape one.
		if(display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180)
			setContentView(R.layout.pick_photo);
		else															 
			setContentView(R.layout.pick_photo_land);

		if(!Utils.hasCamera(this)) {
			Button c = (Button)findViewById(R.id.camera);
			c.setVisibility(View.GONE);
		}		
		// The new layout's buttons act through the ones onCreate set up.
		for (final Button b : new Button[] {btnGallery, btnCamera, btnFacebook})
			findViewById(b.getId()).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { b.performClick(); } });
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera output URI, which would otherwise be lost if the activity is recreated
		// while the camera app is in front.
		outState.putParcelable("selectedImage", selectedImage);
	}


	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		selectedImage = inState.getParcelable("selectedImage");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The display returned here decides between the portrait and landscape layouts.
		Display display = Utils.fullscreen(this);

		if(display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180)
			setContentView(R.layout.pick_photo);
		else															 
			setContentView(R.layout.pick_photo_land);	

		Utils.setTitleSupport(this, getString(R.string.choose_photo), 0);

		if(savedInstanceState != null) {
			selectedImage = savedInstanceState.getParcelable("selectedImage");
		}

		if(!Utils.hasCamera(this)) {
			Button c = (Button)findViewById(R.id.camera);
			c.setVisibility(View.GONE);
		}


		Bundle b = getIntent().getExtras();

		// Assumes the launching intent carries extras; from defaults to 0 when the key is absent.
		from = b.getInt("from");

		// from == 12: the chosen photo is returned to the caller instead of opening next_activity
		if(from != 12) {
			chosenEffect = b.getString("chosenEffect");
			chosenEffectTt = b.getString("chosenEffectTt");
			chosenEffectU = b.getString("chosenEffectU");
		} else {
			index = b.getInt("index");
		}


		btnGallery = (Button)findViewById(R.id.gallery);
		btnGallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Picks from the internal image store, limited to image MIME types.
				Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
				i.setType("image/*");
				startActivityForResult(i, GALLERY);
			}
		});

		btnFacebook = (Button)findViewById(R.id.facebook);
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(getBaseContext(), Fb.class);
				startActivityForResult(myIntent, FACEBOOK);

			}
		});


		btnCamera = (Button)findViewById(R.id.camera);
		btnCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "image.jpg");
					values.put(MediaStore.Images.Media.DESCRIPTION, "");
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					// An empty MediaStore entry is created first so the camera writes its picture
					// to that URI; if anything here throws, the error is logged and no camera
					// starts.
					selectedImage = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImage);
					startActivityForResult(captureIntent, CAMERA);
				} catch (Exception e) {
					Utils.log_e("PickPhoto", "Error in selecting image");
				}		    			
			}
		});

	}

	public abstract void setNext_activity(Class<?> c); //implemented by subclasses

	private String chosenEffectU;

	private String chosenEffectTt;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks are ignored, and the activity stays open.
		if (resultCode == RESULT_OK) {   
			if (requestCode == GALLERY) {

				selectedImage = data.getData();
				Utils.log_i("main", "selected image "+selectedImage);

				try {

					// A non-empty result from getTempOnlineContent is used as the path; an empty
					// one falls back to resolving the URI with getPath.
					String tempImagePath = Utils.getTempOnlineContent(this, selectedImage);

					String image_path; 
					if (tempImagePath.equals("")) {
						image_path = Utils.getPath(this, selectedImage);
					} else {
						image_path = tempImagePath;
					}

					if(from != 12) {
						Intent myIntent = new Intent(this, next_activity);

						// Copies all the launch extras first, so the chosenPhoto and whereFrom
						// values put afterwards override any same-named ones.
						myIntent.putExtras(getIntent());

						myIntent.putExtra("chosenPhoto", image_path);
						myIntent.putExtra("whereFrom",  2);
						startActivity(myIntent);
					} else {
						Intent myIntent = new Intent();

						myIntent.putExtras(getIntent());

						myIntent.putExtra("chosenPhoto", image_path);
						myIntent.putExtra("whereFrom",  2);

						setResult(RESULT_OK, myIntent);
						finish();
					}
				} catch (Exception e) {
					// Any failure while resolving the path shows an error toast and closes the
					// activity.
					Toast.makeText(this, getString(R.string.select_error), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			if (requestCode == CAMERA) {

				try {
					fromCamera = true;

					if(from != 12) {
						Intent myIntent = new Intent(this, next_activity);

						myIntent.putExtras(getIntent());

						myIntent.putExtra("whereFrom",  2);

						myIntent.putExtra("chosenPhoto", Utils.getPath(this, selectedImage));
						startActivity(myIntent);
					} else {
						Intent myIntent = new Intent();

						myIntent.putExtra("chosenPhoto", Utils.getPath(this, selectedImage));
						myIntent.putExtra("whereFrom",  2);
						// Copied after chosenPhoto and whereFrom, so same-named extras from the
						// launching intent take precedence in this branch.
						myIntent.putExtras(getIntent());

						setResult(RESULT_OK, myIntent);
						finish();
					}
				} catch (Exception e) {
					Toast.makeText(this, "Error!", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			// The Facebook screen returns a ready path in its chosenPhoto extra; when returning to
			// the caller, no whereFrom is added.
			if (requestCode == FACEBOOK) {    	    		   
				if(from != 12) {
					Intent myIntent = new Intent(this, next_activity);

					myIntent.putExtras(getIntent());

					myIntent.putExtra("whereFrom",  2);
					myIntent.putExtra("chosenPhoto", data.getStringExtra("chosenPhoto"));  
					startActivity(myIntent);
				} else {
					Intent myIntent = new Intent();

					myIntent.putExtras(getIntent());

					myIntent.putExtra("chosenPhoto", data.getStringExtra("chosenPhoto"));  

					setResult(RESULT_OK, myIntent);
					finish();
				}
			}        
		}
	}
}
