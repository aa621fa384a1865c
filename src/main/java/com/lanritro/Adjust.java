/*
 * Runs an editing screen where photos, text, stickers and effect results are stacked as layers
 * inside a frame layout above a background, then saved, shared or set as the wallpaper. Each layer
 * is a CustomDrawableView held both as a child of fr and in the images list, whose order matches
 * the drawing order, and selected indexes the layer that the tool buttons, seek bars and gestures
 * change. Layers arrive through onActivityResult after the add dialog's pickers return, from a
 * shared gallery image, or from bringSticker, which downloads on a background thread and hands the
 * file back to the UI thread through gotSticker. Touches pass through onTouch to the move, scale
 * and rotate detectors and to locate, which picks the topmost layer under the finger. Saving
 * renders the menulayout view's drawing cache into a JPEG under the public Pictures directory.
 */
package com.lanritro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.obvotra.components.activities.DynamicOtherAppsActivity;
import com.obvotra.components.activities.Settings;
import com.obvotra.components.activities.adjustScreen.GreyableButton;
import com.obvotra.components.dialogs.AppRater;
import com.obvotra.components.dialogs.ColorPickerDialog3;
import com.obvotra.components.dialogs.NewsDialogs;
import com.obvotra.components.featured.SendToFeatured;
import com.obvotra.components.featured.UsersCreations;
import com.obvotra.components.images.CustomDrawableView;
import com.obvotra.components.images.ImageLoader;
import com.obvotra.components.images.LoaderImageView;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.internet.EffidParser;
import com.obvotra.components.internet.InternetUtils;
import com.obvotra.components.license.License;
import com.obvotra.components.license.Licenser;
import com.obvotra.components.notifications.Notifications;
import com.obvotra.components.utils.Ads;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Save;
import com.obvotra.components.utils.Utils;
import com.obvotra.components.utils.gesturedetectors.MoveGestureDetector;
import com.obvotra.components.utils.gesturedetectors.RotateGestureDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The activity also listens for touches on the frame layout itself, so every finger event on the
 * canvas passes through onTouch.
 */
public class Adjust extends Licenser implements View.OnTouchListener {

	private static final String AD_ID_INTERSTITIAL_GOOGLE = "ca-app-pub-0000000000000000/0000000000";

	int drag_x0 = 0;
	int drag_y0 = 0;
	/**
	 * Holds the result of the last save() called from the options menu; sharing and the featured
	 * upload only go ahead when it is true.
	 */
	Boolean saved = false;

	/**
	 * Replaced on each save() by Save.selectFilename; share and the featured upload build the file
	 * path from it, so they must run after save.
	 */
	String fileName = "lanritro_1.jpg";
	/**
	 * Set in onCreate to a subfolder of the public Pictures directory and stays empty until then.
	 */
	String path = "";
	private Context context;
	// list of the images placed on the canvas
	public ArrayList<CustomDrawableView> images;
	/**
	 * The layer most recently loaded, duplicated or touched; loadImage, the duplicate button,
	 * selectImage and onTouch set it.
	 */
	public CustomDrawableView v;
	// which image is selected
	int selected = 0;

	Boolean showingTools = true;
	Boolean found = false;
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on each of them.
	 */
	protected static final int BACKGROUND = 2;
	protected static final int TEXT = 1;
	protected static final int STICKER = 3;
	protected static final int PHOTO = 0;
	protected static final int EFFECT = 31;
	Float lens_scale = 0f;

	int sdk = Build.VERSION.SDK_INT;
	private Button btnToggle, btnAdd;
	public GreyableButton btnBright, btnContr, btnZoomout, btnRotright;
	public GreyableButton btnToFront, btnToBack;
	public GreyableButton btnSkewh, btnSkewv, btnTransparency, btnCutout;
	private GreyableButton btnDelete;
	public GreyableButton btnFliph, btnFlipv, btnDuplicate, btnEffect;
	public int whereFrom;
	/**
	 * The canvas container: layers are added to and removed from it together with images, and its
	 * touches go to onTouch.
	 */
	FrameLayout fr;
	/**
	 * Sits behind the layers and shows a chosen background image stretched to its bounds, or is
	 * hidden for a removed or plain-colour background.
	 */
	LoaderImageView background;
	int dw; // desired width
	int dh; // desired height

	int iniy;
	int inix;
	int currx0;
	int curry0;
	int currx1;
	int curry1;
	int lasty0;
	int lastx0;
	int lasty1;
	int lastx1;

	int lens_x;
	int lens_y;

	/**
	 * Path or address of the image last chosen, set by the photo picker result, the text, effect,
	 * cut-out, background and sticker results, bringSticker and a tap on a layer, and read by
	 * loadImage calls and gotSticker.
	 */
	public String chosenPhoto;
	/**
	 * Passed as the effid extra to SendToFeatured.
	 */
	public String chosenEffect;
	public String chosenEffectU;
	public String chosenEffectTt;
	/**
	 * Sticker category returned by the sticker picker and passed back to it the next time it
	 * opens.
	 */
	String lastChosenCat;
	/**
	 * Kept so a sticker arriving from a web link can close the add dialog if it is open.
	 */
	private AlertDialog add_dialog;

	/**
	 * True when no layer is selected: after a delete, a save, a wallpaper capture or a touch on
	 * empty space. The gesture listeners and the tools toggle then leave the layers alone.
	 */
	private boolean no_selection;

	/**
	 * Created by the add dialog or lazily in onActivityResult, so every OK result can be offered
	 * to it.
	 */
	private SimplePickPhotoDialog pickphoto;
	Uri saved_uri;

	LoaderImageView lens;
	LoaderImageView lens2;

	/**
	 * Replaced with a new loader for each chosen background image.
	 */
	public ImageLoader imageLoader;
	/**
	 * Cache path of the last downloaded sticker; written on the download thread before gotSticker
	 * is posted, which then loads it.
	 */
	protected String tmp_sticker;

	/**
	 * Handles the JSON reply when the screen is opened from a web link: the sticker address is the
	 * base and src fields joined, and it is downloaded the same way as a picked sticker.
	 */
	private EffidParser effidStickerParser = new EffidParser(this) {

		@Override
		public void initialize() {} // stub method

		@Override
		public void parseJson(JSONObject object) {
			// optString does not throw on a missing key, so a reply without one of these fields
			// still reaches bringSticker.
			String effid = object.optString("effid");
			String base = object.optString("base");
			String src = object.optString("src");
			
			Utils.log_d("effidParser", "effid " + effid);
			
			bringSticker(base + src);
			// The add dialog may be open by now; it is closed so it does not sit over the arriving
			// sticker.
			if (add_dialog != null && add_dialog.isShowing()) add_dialog.dismiss();			
		}

	};
	
	/**
	 * Cleared when the screen starts from a web link or a shared image, so enableActivity does not
	 * open the add dialog over content already on its way.
	 */
	private boolean showAddDialog = true;
	
	/**
	 * Used by setWallpaper; save() fetches its own instance through the same getInstance call.
	 */
	private BitmapHelper bh = BitmapHelper.getInstance();
	
	/**
	 * Runs on the UI thread after bringSticker's download: hides the spinner, adds the cached file
	 * as a new selected layer and turns the layer buttons on. A failure while loading is logged
	 * and the buttons are left as they were.
	 */
	private Runnable gotSticker = new Runnable() {

		@Override
		public void run() {
			findViewById(R.id.progress).setVisibility(View.GONE);
			LoaderImageView liv = new LoaderImageView(context);
			ImageLoader stickerLoader = new ImageLoader(context
					.getApplicationContext(), false);
			stickerLoader.displayImage(chosenPhoto, Adjust.this, liv);
			try {				
				loadImage(tmp_sticker);
				enableButtons(true);
			} catch (Exception e) {
				Utils.log_printStackTrace(e);
			}
		}
	};
	private License l;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Running pinch scale: reset to the touched layer's sscale on each touch-down and clamped to
	 * 0.05..10 in ScaleListener.
	 */
	private float mScaleFactor = 1.f;
	private MoveGestureDetector mMoveDetector;
	/**
	 * Rotation gestures reach the detector only while the rotation bar is open; hideSeekbars and
	 * goneSeekbars clear this flag.
	 */
	private boolean rotation_enabled = false;
	private RotateGestureDetector mRotateDetector;
	final Handler handler = new Handler();

	/**
	 * Builds the whole screen: layout, gesture detectors, seek bars with listeners that change the
	 * selected layer, the tool buttons, and the source of the first layer. The toggle and add
	 * buttons stay disabled until enableActivity turns them on.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// Folder for saved work; save() and saveName create it when it is missing.
		path = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).getAbsolutePath()
				+ "/Lanritro";
		
		l = License.getInstance();

		setContentView(R.layout.adjust);

		Utils.setLogoSupport(this, R.drawable.logo, true);

		if (!InternetUtils.isInternetOn(this))
			InternetUtils.showNoInternetDialog(this);

		background = (LoaderImageView) findViewById(R.id.background);
		// deactivate spinner since we don't need it here
		background.mSpinner.setVisibility(View.GONE);
		background.setScaleType(ImageView.ScaleType.FIT_XY);

		findViewById(R.id.progress).setVisibility(View.GONE);

		// Create our Gesture Detectors
		mMoveDetector = new MoveGestureDetector(getApplicationContext(), new MoveListener());
		mScaleDetector = new ScaleGestureDetector(getBaseContext(), new ScaleListener());
		mRotateDetector = new RotateGestureDetector(getBaseContext(), new RotateListener());

		// Starts with the tool row and every bar hidden and the layer buttons off, since no layer
		// exists yet.
		hideSeekbars();
		toggleButtons(false);

		enableButtons(false);

		fr = (FrameLayout) findViewById(R.id.framelayout);
		fr.setOnTouchListener(this);

		// holds every image added to the canvas
		images = new ArrayList<CustomDrawableView>();

		Display display = getWindowManager().getDefaultDisplay();

		// Canvas size passed to loadPhoto for each new layer; refreshed on configuration changes
		// and replaced by the layout's own size during save and wallpaper capture.
		dw = Utils.getWidthOverrided(display);
		dh = Utils.getHeightOverrided(display);

		// Three ways in: a web link, whose sticker JSON is fetched and handed to
		// effidStickerParser; a shared gallery image, loaded at once as the first layer; or a
		// normal start, where enableActivity opens the add dialog.
		if (Utils.isStartingFromWeb(getIntent())) {
			
			Utils.loadEffectFromWeb(this, getIntent(), "http://api.stickers.example/json/get_sticker/", effidStickerParser);
			showAddDialog = false;		
		}
		else if (Utils.isStartingFromGallery(getIntent())) {

			Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			Utils.log_i("FROMOUTSIDE", "imageUri " + imageUri);
			
			// A share with no stream leaves showAddDialog set, so the add dialog still opens.
			if (imageUri != null) {
				String imagePath = Utils.getPath(this, imageUri);
				Utils.log_i("FROMOUTSIDE", "chosenPhoto " + imagePath);
				
				loadImage(imagePath);
				
				showAddDialog = false;
			} 
		}
		
		// Zoom bar runs 0..100 with 50 meaning 1x, so progress 100 gives zoomA(2.0) and 25 gives
		// 0.5; updateSeekbars writes it back as sscale * 50.
		SeekBar seek = ((SeekBar) this.findViewById(R.id.seekBar1));
		seek.setMax(100);
		seek.setProgress(50);

		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar s, int i, boolean b) {
				// The index is checked because the list can be empty while selected is still 0,
				// for example after the last layer is deleted.
				if (selected < images.size()) {
					images.get(selected).zoomA(i / 50.0f);
				}
			}
		});

		// Alpha bar 0..255, starting fully opaque; its value goes straight to transparency() and
		// updateSeekbars reads it back from alpha.
		SeekBar seekTransparency = ((SeekBar) this
				.findViewById(R.id.seekBarTransparency));
		seekTransparency.setMax(255);
		seekTransparency.setProgress(255);

		seekTransparency
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar s, int i, boolean b) {
						if (selected < images.size()) {
							images.get(selected).transparency(i);
						}
					}
				});
		// Skew bars run 0..200 with 100 meaning no skew: (100 - i) / 100 maps 0 to 1.0, 100 to 0
		// and 200 to -1.0, and updateSeekbars inverts this as 100 - skew * 100.
		SeekBar seekSkewh = ((SeekBar) this.findViewById(R.id.seekBarSkewh));
		seekSkewh.setMax(200);
		seekSkewh.setProgress(100);

		seekSkewh.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar s, int i, boolean b) {
				if (selected < images.size()) {
					images.get(selected).skewh((100 - i) / 100.0f);
				}
			}
		});
		// Uses the same mapping as the horizontal skew bar.
		SeekBar seekSkewv = ((SeekBar) this.findViewById(R.id.seekBarSkewv));
		seekSkewv.setMax(200);
		seekSkewv.setProgress(100);

		seekSkewv.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar s, int i, boolean b) {
				if (selected < images.size()) {
					images.get(selected).skewv((100 - i) / 100.0f);
				}
			}
		});

		// Rotation bar 0..360 centred at 180, giving rotA angles from -180 to 180; progress 270
		// rotates to 90. RotateListener and updateSeekbars write it as rot + 180.
		SeekBar seekR = ((SeekBar) this.findViewById(R.id.seekBarR));
		seekR.setMax(360);
		seekR.setProgress(180);

		seekR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar s, int i, boolean b) {
				if (images.size() > 0) {
					images.get(selected).rotA(i - 180);
				}
			}
		});

		// Brightness bar 0..200 centred at 100; progress 150 passes +50 to brightA and 0 passes
		// -100.
		SeekBar seekB = ((SeekBar) this.findViewById(R.id.seekBarB));
		seekB.setMax(200);
		seekB.setProgress(100);

		seekB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar s, int i, boolean b) {
				if (images.size() > 0) {
					images.get(selected).brightA((float) (i - 100));
				}
			}
		});

		// Contrast bar 0..100 centred at 50; contrA receives 1 + (i - 50) / 100, so 0 gives 0.5,
		// 50 gives 1.0 and 100 gives 1.5.
		SeekBar seekC = ((SeekBar) this.findViewById(R.id.seekBarC));
		seekC.setMax(100);
		seekC.setProgress(50);

		seekC.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar s, int i, boolean b) {
				if (images.size() > 0) {
					images.get(selected).contrA(1 + (i - 50.0f) / 100.0f);
				}
			}
		});

		// The layer tools are GreyableButtons that enableButtons switches on only while a layer is
		// selected.
		btnToBack = (GreyableButton) findViewById(R.id.toback);
		btnToBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (images.size() > 0)
					sendToBack(images.get(selected));
			}
		});

		btnToFront = (GreyableButton) findViewById(R.id.tofront);

		btnToFront.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (images.size() > 0)
					bringToFront(images.get(selected));

			}
		});
		btnZoomout = (GreyableButton) findViewById(R.id.zoomout);
		btnZoomout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tool button opens its own bar and panel and closes any other, or closes all
				// of them when its bar is already showing.
				toggleSeekbars(R.id.seekBar1, R.id.button1);
			}
		});
		
		btnRotright = (GreyableButton) findViewById(R.id.rotright);
		btnRotright.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSeekbars(R.id.seekBarR, R.id.buttonR);
				
				// Rotation gestures follow the rotation panel: while it shows, a two-finger twist
				// rotates the selected layer.
				if(findViewById(R.id.buttonR).isShown())
					rotation_enabled = true;
				else
					rotation_enabled = false;
			}
		});
		btnBright = (GreyableButton) findViewById(R.id.bright);
		btnBright.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSeekbars(R.id.seekBarB, R.id.buttonB);
			}
		});
		btnContr = (GreyableButton) findViewById(R.id.contr);
		btnContr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSeekbars(R.id.seekBarC, R.id.buttonC);
			}
		});

		btnTransparency = (GreyableButton) findViewById(R.id.transparency);
		btnTransparency.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSeekbars(R.id.seekBarTransparency,
						R.id.buttonTransparency);
			}
		});
		btnSkewh = (GreyableButton) findViewById(R.id.skewh);
		btnSkewh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSeekbars(R.id.seekBarSkewh, R.id.buttonSkewh);

			}
		});
		btnSkewv = (GreyableButton) findViewById(R.id.skewv);
		btnSkewv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSeekbars(R.id.seekBarSkewv, R.id.buttonSkewv);
			}
		});

		btnToggle = (Button) findViewById(R.id.toggle);
		btnToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the tool row, then turns the layer buttons on only when a valid layer is
				// still selected.
				if (findViewById(R.id.tools).getVisibility() == View.VISIBLE) {
					toggleButtons(false);
				} else {
					toggleButtons(true);
				}
				if (images.size() > 0 && selected < images.size() && !no_selection) {
					enableButtons(true);
				} else
					enableButtons(false);

			}

		});
		btnAdd = (Button) findViewById(R.id.add);
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAdd();
			}

		});
		// Both stay off until enableActivity runs.
		btnToggle.setEnabled(false);
		btnAdd.setEnabled(false);

		btnDelete = (GreyableButton) findViewById(R.id.delete);
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (images.size() > 0) {
					// The view and the list entry are removed together so images keeps matching
					// fr's children.
					fr.removeView(images.get(selected));
					images.remove(images.get(selected));
				}
				// After a delete nothing is selected, so selected falls back to 0 and the editing
				// buttons, gestures and bars stay off until the next tap.
				selected = 0;
				no_selection = true;
				enableButtons(false);
			}

		});

		btnDuplicate = (GreyableButton) findViewById(R.id.duplicate);
		btnDuplicate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (images.size() > 0) {
					// The copy takes its state from the selected layer through copy_from, goes on
					// top of fr and images and becomes the selection.
					v = new CustomDrawableView(context, true);
					v.setScaleType(ImageView.ScaleType.MATRIX);

					AbsListView.LayoutParams params = new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT,
							AbsListView.LayoutParams.MATCH_PARENT);
					v.setLayoutParams(params);
					v.copy_from(images.get(selected));
					fr.addView(v);
					images.add(v);
					selectImage(v);
					enableButtons(true);
				}
			}
		});

		btnFliph = (GreyableButton) findViewById(R.id.fliph);
		btnFliph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (images.size() > 0) {
					images.get(selected).fliph();
				}
			}
		});
		btnFlipv = (GreyableButton) findViewById(R.id.flipv);
		btnFlipv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (images.size() > 0) {
					images.get(selected).flipv();
				}
			}
		});
		btnCutout = (GreyableButton) findViewById(R.id.cutout);
		btnCutout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { // cut out
				if (images.size() > 0) {
					// Opens the cut-out screen on the layer's source image; its result replaces
					// the selected layer in onActivityResult.
					Intent myIntent = new Intent(getBaseContext(),
							FingerPaint.class);
					myIntent.putExtra("chosenPhoto", images.get(selected).photoPath);
					myIntent.putExtra("dont_save_mask", true);
					myIntent.putExtra("index", selected);
					startActivityForResult(myIntent, FINGERPAINT);
				}

			}
		});

		btnEffect = (GreyableButton) findViewById(R.id.fx);
		btnEffect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (images.size() > 0) {
					Intent myIntent = new Intent(getBaseContext(),
							ChooseEffectCat.class);
					// The layer as it looks now, not its source file, is saved to a temp cache
					// file for the effect screen, with MAX_EFFECTS passed to the name picker.
					String cachepath = IOUtils.getCacheDirectory(Adjust.this)+ "/images";
					// mkdirs returns false when the folder already exists, which is harmless here.
					new File(cachepath).mkdirs();
					String effect_filename = Save.selectTempFilename(Adjust.this, cachepath, "effect", "", MAX_EFFECTS);
					
					images.get(selected).save(effect_filename);
					myIntent.putExtra("chosenPhoto", effect_filename);
					myIntent.putExtra("index", selected);
					startActivityForResult(myIntent, EFFECT);
				}
			}
		});

		// Both branches end in enableActivity; the first also sets the license activity, runs the
		// rating prompt, shows news and registers for notifications.
		if (!Utils.isAmazon()) {

			l.activity = this;
			rate_application();
			(new NewsDialogs()).showNews(this);
			Notifications.registerDevice(this);
			
			enableActivity();
		}
		else {
			enableActivity();
		}
	}

	/**
	 * Creates a layer from a file path sized to dw by dh, adds it on top of fr and images and
	 * selects it. Callers turn the layer buttons on themselves.
	 */
	private void loadImage(String photoPath) {
		v = new CustomDrawableView(this, true);
		v.setScaleType(ImageView.ScaleType.MATRIX);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT);
		v.setLayoutParams(params);
		v.loadPhoto(photoPath, 0, dw, dh, 0, 0, false, 1000, true);
		fr.addView(v);

		images.add(v);

		// The path is kept on the layer because the cut-out button and onTouch read it back later.
		v.photoPath = photoPath;
		selectImage(v);
	}

	private void rate_application() {
		AppRater appr = new AppRater();
		appr.app_launched(this, getString(R.string.app_name),getString(R.string.package_name));

	}

	/**
	 * Passed to Save.selectTempFilename when naming effect and sticker cache files.
	 */
	protected static final int MAX_EFFECTS = 40;
	protected static final int MAX_STICKERS = 40;
	/**
	 * Request code for the cut-out screen.
	 */
	protected static final int FINGERPAINT = 14;

	/**
	 * Offers the four layer sources. The list position picks the action, so items and the item
	 * checks must stay in the same order; photo opens the pick dialog and the rest start screens
	 * whose results return as TEXT, BACKGROUND or STICKER.
	 */
	public void showAdd() {
		final CharSequence[] items = { getString(R.string.photo),
				getString(R.string.text),
				getString(R.string.background),
				getString(R.string.sticker) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				Intent intent;
				if (item == 0) {
					pickphoto = new SimplePickPhotoDialog(Adjust.this);
					pickphoto.show();
				}
				if (item == 1) {
					intent = new Intent(getBaseContext(), AddText.class);
					startActivityForResult(intent, TEXT);
				}
				if (item == 2) {
					intent = new Intent(getBaseContext(), ChooseBgCat.class);
					startActivityForResult(intent, BACKGROUND);
				}
				if (item == 3) {
					intent = new Intent(getBaseContext(), ChooseStickerCat.class);
					intent.putExtra("lastChosenCat", lastChosenCat);
					startActivityForResult(intent, STICKER);
				}
			}
		});
		add_dialog = builder.create();
		add_dialog.show();

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// We are going to create a menu inflater object and inflate the menu by
		// using our inflater as below.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.adjust, menu);
		// The wallpaper item is hidden under the same check that makes onOptionsItemSelected skip
		// setWallpaper.
		if (Utils.isAmazon())
			menu.findItem(R.id.wallpaper).setVisible(false);
		return true;
	}

	/**
	 * Captures the canvas as shown, without selection marks, bars or the control panel, and makes
	 * it the system wallpaper. Selection stays cleared afterwards, and dw and dh keep the layout's
	 * size for later loadImage calls.
	 */
	private void setWallpaper() {
		WallpaperManager wallpaperManager = WallpaperManager
				.getInstance(getBaseContext());
		hideSeekbars();
		findViewById(R.id.panel).setVisibility(View.INVISIBLE);
		for (int i = 0; i < images.size(); i++) {
			images.get(i).deselect();
		}
		no_selection = true;
		enableButtons(false);

		View image_layout = findViewById(R.id.menulayout);

		Bitmap bitmap = null;

		// The drawing cache is built before it is read, and the layout is laid out at its own size
		// so the capture covers the whole canvas.
		image_layout.setDrawingCacheEnabled(true);
		image_layout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		image_layout.buildDrawingCache();
		dh = image_layout.getHeight();
		dw = image_layout.getWidth();
		image_layout.layout(0, 0, dw, dh);

		try {
			Bitmap drawing_cache = image_layout.getDrawingCache(false);
			bitmap = bh.createBitmap(drawing_cache);
			wallpaperManager.setBitmap(bitmap);
			Toast.makeText(this, R.string.wallpaper_set, Toast.LENGTH_LONG)
					.show();
		} catch (Exception e) {
			Utils.log_printStackTrace(e);
			Toast.makeText(this, R.string.wallpaper_error, Toast.LENGTH_LONG)
					.show();
		} catch (OutOfMemoryError e) {
			Utils.log_printStackTrace(e);
			Toast.makeText(this, R.string.wallpaper_error, Toast.LENGTH_LONG)
			.show();
		}
		
		// bitmap stays null when the copy failed, so recycle is only called on a real bitmap.
		if (bitmap != null) bitmap.recycle();

		findViewById(R.id.menulayout).setDrawingCacheEnabled(false);
		findViewById(R.id.panel).setVisibility(View.VISIBLE);
	}

	/**
	 * Every menu action returns true, including ids not listed here.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.add:
			showAdd();
			break;
		case R.id.save:
			// save() also deselects all layers and turns the layer buttons off.
			saved = save();
			if (saved) {
				Toast toast = Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT);
				toast.show();
				
				// An interstitial is requested only after a successful save.
				Ads.createGoogleInterstitial(
						this, AD_ID_INTERSTITIAL_GOOGLE, Ads.createDefaultListener());
			} else
				Toast.makeText(this, getString(R.string.error_short),
						Toast.LENGTH_SHORT).show();

			break;
		case R.id.share:
			saved = save();
			if (saved) {

				// Shares the file just written; fileName was set by the save() above, so these
				// steps must stay in this order.
				Uri uri = Uri.parse("file://" + path + "/"
						+ this.fileName);
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/jpeg");
				share.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(share,
						getString(R.string.share_image)));

			} else
				Toast.makeText(this, getString(R.string.error_short),
						Toast.LENGTH_SHORT).show();
			break;
		case R.id.share_to_featured:
			saved = save();
			if (saved) {
				Intent featured_intent = new Intent(this, SendToFeatured.class);
				featured_intent.putExtra("effid", chosenEffect);
				featured_intent.putExtra("upload", true);
				// Same ordering as share: the path points at the file that save() just chose and
				// wrote.
				featured_intent.putExtra("selected_work", path + "/" + fileName);
				startActivity(featured_intent);
			} else
				Toast.makeText(this, getString(R.string.error_short),
						Toast.LENGTH_SHORT).show();
			break;
		case R.id.wallpaper:
			if (!Utils.isAmazon()) setWallpaper();
			break;
		case R.id.user_creations:
			Intent userscreations = new Intent(getBaseContext(),
					UsersCreations.class);
			startActivity(userscreations);
			break;
		case R.id.full:
			Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
			marketLaunch.setData(Uri
					.parse(Constants.MarketLanritroFull));
			startActivity(marketLaunch);
			break;
		case R.id.otherApps:
			Intent otherapps = new Intent(getBaseContext(),
					DynamicOtherAppsActivity.class);
			startActivity(otherapps);
			break;
		case R.id.settings:
			Intent settings = new Intent(getBaseContext(), Settings.class);
			startActivity(settings);
			break;
		}
		return true;
	}

	/** Saves the selected image to a file named after the current time */
	public void saveName() {
		// Only the selected layer's bmp is written; with no layers the file is still created, with
		// nothing in it.
		File file = new File(path, "image" + System.currentTimeMillis()
				+ ".jpg");
		try {
			File dir = new File(path, "");
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			if (images.size() > 0)
				images.get(selected).bmp
						.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();

		} catch (IOException e) {
			Utils.log_printStackTrace(e);
		}
	}

	/**
	 * Saves the composed canvas to a jpeg file in Pictures/Lanritro.
	 * 
	 * @return boolean indicating success (true) or failure (false)
	 */
	public boolean save() {

		// The file name is picked before anything is drawn; share and the featured upload read
		// fileName afterwards.
		fileName = Save.selectFilename(this, path, "Lanritro", "jpg");

		File file = new File(path, fileName);
		BitmapHelper bh = BitmapHelper.getInstance();
		try {
			File dir = new File(path, "");
			dir.mkdirs();

			// Bars and the control panel are hidden first so they are not in the capture.
			hideSeekbars();
			findViewById(R.id.panel).setVisibility(View.INVISIBLE);

			View image_layout = findViewById(R.id.menulayout);
			image_layout.setDrawingCacheEnabled(true);
			image_layout
					.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			image_layout.buildDrawingCache();
			dh = image_layout.getHeight();
			dw = image_layout.getWidth();
			// Selection marks are cleared before layout and capture so the saved image has none;
			// the layer buttons stay off until a layer is tapped again.
			for (int i = 0; i < images.size(); i++) {
				images.get(i).deselect();
			}
			enableButtons(false);
			no_selection = true;

			image_layout.layout(0, 0, dw, dh);
			// The cached drawing is copied, then cropped to exactly dw by dh before JPEG
			// compression at quality 100.
			Bitmap bitmap_temp = bh.getDrawingCache(image_layout);
			Bitmap bitmap = bh.createBitmap(bitmap_temp);
			Bitmap cropped = bh.createBitmap(bitmap, 0, 0, dw, dh);
			FileOutputStream out = new FileOutputStream(file);
			cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);

			image_layout.setDrawingCacheEnabled(false);
			out.close();
			bitmap_temp.recycle();
			bitmap.recycle();	
			cropped.recycle();

			findViewById(R.id.panel).setVisibility(View.VISIBLE);

			// Asks the media scanner to index the new file so gallery apps list it; the listener
			// only logs the result.
			MediaScannerConnection.scanFile(
					this, new String[] { file.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							if (null != path & null != uri)
								Utils.log_i("Adjust",
										"Saved in " + path + " Uri "
												+ uri.getEncodedPath());
						}
					});
			return true;

		} catch (Exception e) {
			Utils.log_printStackTrace(e);

		}
		// Reached only after an exception: the panel comes back and the layer buttons stay off.
		findViewById(R.id.panel).setVisibility(View.VISIBLE);
		enableButtons(false);
		return false;
	}

	
	/**
	 * Moves every bar to the layer's current values using the inverse of each bar's listener
	 * mapping; sscale 1.5 gives zoom progress 75 and rot -90 gives rotation progress 90.
	 * setProgress fires the listeners, which reapply these values to the selected layer.
	 */
	private void updateSeekbars(CustomDrawableView v) {
		((SeekBar)findViewById(R.id.seekBarTransparency)).setProgress(v.alpha);
		((SeekBar) findViewById(R.id.seekBar1))
				.setProgress(Math.round(v.sscale * 50));
		((SeekBar) findViewById(R.id.seekBarR)).setProgress(Math.round(v.rot
				+ 180));
		((SeekBar) findViewById(R.id.seekBarB)).setProgress(Math.round(v.bright
				+ 100));
		((SeekBar) findViewById(R.id.seekBarC)).setProgress(Math.round(
				50 + (v.contr - 1) * 100));

		((SeekBar) findViewById(R.id.seekBarSkewh)).setProgress(Math.round(100-v.skewh * 100));
		((SeekBar) findViewById(R.id.seekBarSkewv)).setProgress(Math.round(100-v.skewv * 100));
	}

	/**
	 * Returns the hit image's index plus one, so 0 means the touch hit no image. Images later in
	 * the list are drawn above earlier ones, because new and front-moved images are appended, so the
	 * backward scan returns the topmost hit where images overlap.
	 */
	public int locate(MotionEvent event) {
		int result = 0;

		for (int i = images.size() - 1; i >= 0; --i) { // iterate images backwards and
													// find the
													// sticker that has been
													// clicked. Set as selected
													// if found.
			if (images.get(i).imgClick(event)) {
				// Example: with three layers where the top two both lie under the finger, i = 2
				// matches first and 3 is returned.
				result = i + 1;
				break;
			}
		}
		return result;
	}

	/** Invoked when another activity returns a result, passing along the event */
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* if the ResultCode from another activity is okay */
		if (resultCode == Activity.RESULT_OK) {

			// Every OK result is first offered to the photo picker. When it reports a new image,
			// loadImage reads chosenPhoto, so the picker must have stored its path there.
			if (pickphoto == null) {
				pickphoto = new SimplePickPhotoDialog(Adjust.this);
			}
			
			boolean new_image = pickphoto.handleActivityResult(requestCode, resultCode, data);
			
			Utils.log_d("pickphoto", "newimage " + new_image);
			
			if (new_image) {
				pickphoto.dismiss();
				Utils.log_d("pickphoto", "image " + chosenPhoto);
				loadImage(chosenPhoto);
				enableButtons(true);
			}

			// While the picker dialog still shows it is closed and the TEXT error check is
			// skipped; the request-code checks below run either way.
			if (pickphoto.isShowing()) {
				pickphoto.dismiss();
			}
			else if (requestCode == TEXT) {
				// A positive error extra from the text screen triggers the no-internet toast.
				int error = data.getIntExtra("error", 0);
				if (error > 0) {
					Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
				}
			} 
			
			// A text layer arrives as an image path and is loaded like a photo.
			if (requestCode == TEXT && data.getIntExtra("error", 0) == 0) {
				chosenPhoto = data.getExtras().getString("chosenPhoto");
				loadImage(chosenPhoto);
				enableButtons(true);
			}

			if (requestCode == EFFECT) {
				Utils.log_d("effect", "chosen " + data.getStringExtra("chosenPhoto"));
				chosenPhoto = data.getStringExtra("chosenPhoto");
				loadImage(chosenPhoto);
				enableButtons(true);
			}
			
			// The cut-out result replaces the selected layer: the old view leaves fr and images,
			// and the new one is added on top and selected.
			if (requestCode == FINGERPAINT) {
				chosenPhoto = data.getStringExtra("chosenPhoto");
							
				fr.removeView(images.get(selected));
				images.remove(images.get(selected));
				
				loadImage(chosenPhoto);
				enableButtons(true);
			}

			// The background extra is a marker or an image address: a value containing remove
			// clears to black, one containing plaincolor opens a colour picker, and anything else
			// is loaded into background.
			if (requestCode == BACKGROUND) {
				findViewById(R.id.progress).setVisibility(View.VISIBLE);
				
				chosenPhoto = data.getStringExtra("chosenBg");
				if (chosenPhoto.contains("remove")) {
					background.hideImage();
					findViewById(R.id.menulayout).setBackgroundColor(Color.BLACK);
					findViewById(R.id.progress).setVisibility(View.GONE);
				}
				else if (chosenPhoto.contains("plaincolor")) {
					// Each colour the dialog reports is applied to the layout at once, starting
					// from transparent.
					background.hideImage();
					(new ColorPickerDialog3(this, new ColorPickerDialog3.OnColorChangedListener() {
						
						@Override
						public void colorChanged(int color) {
							findViewById(R.id.menulayout).setBackgroundColor(color);
						}
					}, Color.TRANSPARENT)).show();
					findViewById(R.id.progress).setVisibility(View.GONE);
				}
				else {
					imageLoader = new ImageLoader(getApplicationContext(), false);
					imageLoader.displayImage(chosenPhoto, this, background);
					findViewById(R.id.progress).setVisibility(View.GONE);
				}
			}
			// The sticker picker also returns its choice under chosenBg; the download then runs
			// through bringSticker.
			if (requestCode == STICKER) { // getting the sticker chosen by the
											// user
				chosenPhoto = data.getStringExtra("chosenBg");
				
				lastChosenCat = data.getStringExtra("lastChosenCat");
				Utils.log_i("chosenCat", lastChosenCat);
				bringSticker(chosenPhoto);
			}
		}
	}
	
	/**
	 * Makes v the only selected layer and records both its index and its reference.
	 */
	private void selectImage(CustomDrawableView v) {
		for (CustomDrawableView imageView : images) {
			imageView.deselect();
		}

		// v must already be in images. Otherwise indexOf gives -1 and later images.get(selected) calls
		// fail. loadImage and the duplicate button add to images before calling this.
		selected = images.indexOf(v);
		v.select();
		this.v = v;
	}

	/**
	 * Raises v to the top on screen and in images, then selects it.
	 */
	private void bringToFront(CustomDrawableView v) {
		// Moving v to the end of images keeps the list in step with the drawing order that
		// v.bringToFront() changes.
		images.remove(v);
		images.add(v);
		v.bringToFront();
		selectImage(v);
		fr.invalidate();
	}

	/**
	 * Lowers v to the bottom by raising every other layer above it in list order, then selects it.
	 */
	protected void sendToBack(CustomDrawableView v) {
		images.remove(v);
		images.add(0, v);
		selectImage(v);
		// FrameLayout draws its children in order. After v moves to index 0, every other image is
		// raised in list order, so the view order matches images again, which locate relies on.
		for (int i = 1; i < images.size(); i++) {
			CustomDrawableView other = images.get(i);
			other.deselect();

			other.bringToFront();
			other.invalidate();
		}

		fr.invalidate();
	}

	/**
	 * The latest download job; each bringSticker call replaces it with a new Runnable bound to
	 * that call's address.
	 */
	private Runnable getSticker;


	/**
	 * Downloads a sticker on a new thread into a cache file, then posts gotSticker to the UI
	 * thread to add it as a layer, showing the spinner meanwhile. tmp_sticker carries the file
	 * path between the two threads.
	 */
	public void bringSticker(final String chosenPhoto) {
		this.chosenPhoto = chosenPhoto; // gotSticker reads the field, unset when the sticker comes from a web link

		getSticker = new Runnable() {

			@Override
			public void run() {

				URL url = null;
				try {
					// A malformed address is logged and leaves url null, which is handled as a
					// failed download below.
					url = new URL(chosenPhoto);
				} catch (MalformedURLException e) {
					Utils.log_printStackTrace(e);
				}

				InputStream is = null;
				try {
					if (url != null) // null when the address was malformed
						is = (InputStream) url.getContent();
				} catch (IOException e) {
					Utils.log_printStackTrace(e);
				}
				// Nothing came: no layer is added, the spinner goes and the person is told.
				if (is == null) {
					runOnUiThread(new Runnable() { public void run() {
						findViewById(R.id.progress).setVisibility(View.GONE);
						Toast.makeText(Adjust.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
					}});
					return;
				}

				// cache directory for the downloaded sticker
				String cachedir = IOUtils.getCacheDirectory(Adjust.this).getAbsolutePath();
				// temporary file name for the sticker
				tmp_sticker = Save.selectTempFilename(Adjust.this, cachedir, "sticker", "", MAX_STICKERS);
				
				// The stream is written to the cache file on this thread, before the UI thread
				// reads tmp_sticker.
				Save.saveFile(Adjust.this, is, tmp_sticker);

				runOnUiThread(gotSticker);
			}
		};

		Thread thread = new Thread(null, getSticker, "getSticker");
		thread.start();

		// Shown after the thread starts; gotSticker or the failure branch hides it again on the UI
		// thread.
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
	}

	/**
	 * Feeds every event to the move and scale detectors, and to the rotation detector while
	 * rotation is on. Only ACTION_DOWN changes selection: a hit selects the topmost layer and
	 * syncs the bars, a miss clears the selection. Returning true keeps the rest of the gesture
	 * coming to this listener.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		mMoveDetector.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
		if (rotation_enabled) {
			mRotateDetector.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int hit = locate(event);
			for (int i = 0; i < images.size(); i++) {
				images.get(i).deselect();
			}

			if (hit > 0) { // clicked on a sticker
				enableButtons(true);
				no_selection = false;

				// locate returns the index plus one, so hit 1 selects images.get(0).
				selected = hit - 1;

				if (images.size() > 0) {
					v = images.get(selected);
					// A pinch restarts from this layer's own scale, so switching layers does not
					// carry over the previous layer's size.
					mScaleFactor = v.sscale;
					
					selected = images.indexOf(v);
					v.select();

					updateSeekbars(v);
					
					chosenPhoto = images.get(selected).photoPath;
					
					Utils.log_d("ontouch", "scale "+v.sscale + "  mscalefactor "+mScaleFactor);
					v.zoomA(mScaleFactor);
					
					getIntent().putExtra("chosenPhoto", chosenPhoto);
				}
			} 
			else {
				no_selection = true;
				enableButtons(false);
			}
			return true;
		}
		return true;
	}

	/**
	 * Switches the fifteen layer tools on or off by view id; the toggle and add buttons are not
	 * touched.
	 */
	public void enableButtons(Boolean b) {
		findViewById(R.id.transparency).setEnabled(b);
		findViewById(R.id.skewv).setEnabled(b);
		findViewById(R.id.skewh).setEnabled(b);
		findViewById(R.id.flipv).setEnabled(b);
		findViewById(R.id.fliph).setEnabled(b);
		findViewById(R.id.duplicate).setEnabled(b);
		findViewById(R.id.tofront).setEnabled(b);
		findViewById(R.id.toback).setEnabled(b);
		findViewById(R.id.zoomout).setEnabled(b);
		findViewById(R.id.rotright).setEnabled(b);
		findViewById(R.id.contr).setEnabled(b);
		findViewById(R.id.bright).setEnabled(b);
		findViewById(R.id.delete).setEnabled(b);
		findViewById(R.id.fx).setEnabled(b);
		findViewById(R.id.cutout).setEnabled(b);
	}

	/**
	 * Shows or hides the tool row and swaps the toggle's icon; hiding also hides every bar.
	 */
	public void toggleButtons(Boolean show) {
		if (show) {
			findViewById(R.id.tools).setVisibility(View.VISIBLE);
			findViewById(R.id.toggle).setBackgroundResource(R.drawable.menu_back);
		} 
		else {
			findViewById(R.id.tools).setVisibility(View.GONE);
			findViewById(R.id.toggle).setBackgroundResource(R.drawable.menu_next);
		}
		if (!show) hideSeekbars();
	}

	/**
	 * Keeps at most one bar open: goneSeekbars closes them all, then the chosen bar and its panel
	 * open unless that bar was already showing.
	 */
	private void toggleSeekbars(int seekBar, int panel) {

		if (findViewById(seekBar).getVisibility() == View.VISIBLE) {
			goneSeekbars();
		} 
		else {
			goneSeekbars();
			findViewById(seekBar).setVisibility(View.VISIBLE);
			findViewById(panel).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses INVISIBLE, which keeps the bars' space in the layout, unlike goneSeekbars which uses
	 * GONE; it also turns rotation gestures off.
	 */
	private void hideSeekbars() {
		findViewById(R.id.button1).setVisibility(View.INVISIBLE);
		findViewById(R.id.buttonR).setVisibility(View.INVISIBLE);
		rotation_enabled = false;
		findViewById(R.id.buttonB).setVisibility(View.INVISIBLE);
		findViewById(R.id.buttonC).setVisibility(View.INVISIBLE);
		findViewById(R.id.buttonSkewv).setVisibility(View.INVISIBLE);
		findViewById(R.id.buttonSkewh).setVisibility(View.INVISIBLE);
		findViewById(R.id.buttonTransparency).setVisibility(View.INVISIBLE);

		findViewById(R.id.seekBar1).setVisibility(View.INVISIBLE);
		findViewById(R.id.seekBarR).setVisibility(View.INVISIBLE);
		findViewById(R.id.seekBarB).setVisibility(View.INVISIBLE);
		findViewById(R.id.seekBarC).setVisibility(View.INVISIBLE);
		findViewById(R.id.seekBarSkewv).setVisibility(View.INVISIBLE);
		findViewById(R.id.seekBarSkewh).setVisibility(View.INVISIBLE);
		findViewById(R.id.seekBarTransparency).setVisibility(View.INVISIBLE);
	}

	private void goneSeekbars() { // keep track of the panels. turn them
									// on/off whenever needed.
		findViewById(R.id.button1).setVisibility(View.GONE);
		findViewById(R.id.buttonR).setVisibility(View.GONE);
		rotation_enabled = false;
		findViewById(R.id.buttonB).setVisibility(View.GONE);
		findViewById(R.id.buttonC).setVisibility(View.GONE);
		findViewById(R.id.buttonSkewv).setVisibility(View.GONE);
		findViewById(R.id.buttonSkewh).setVisibility(View.GONE);
		findViewById(R.id.buttonTransparency).setVisibility(View.GONE);
		findViewById(R.id.seekBarTransparency).setVisibility(View.GONE);
		findViewById(R.id.seekBarSkewv).setVisibility(View.GONE);
		findViewById(R.id.seekBarSkewh).setVisibility(View.GONE);
		findViewById(R.id.seekBar1).setVisibility(View.GONE);
		findViewById(R.id.seekBarB).setVisibility(View.GONE);
		findViewById(R.id.seekBarR).setVisibility(View.GONE);
		findViewById(R.id.seekBarC).setVisibility(View.GONE);
	}		

	/**
	 * Recomputes the canvas size used for new layers; only dw and dh change here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		Display display = getWindowManager().getDefaultDisplay();

		dw = Utils.getWidthOverrided(display);
		dh = Utils.getHeightOverrided(display);

	}

	/**
	 * Goes through runOnUiThread so it works from whichever thread calls it; turns on the toggle
	 * and add buttons and opens the add dialog unless onCreate cleared showAddDialog.
	 */
	@Override
	public void enableActivity() {
		{
			runOnUiThread(new Runnable() { public void run() {	
				
				btnToggle.setEnabled(true);
				btnAdd.setEnabled(true);
				if (showAddDialog) showAdd();
				
			}});
		}	
		
	}
	/**
	 * Set by a first back press and cleared after BACK_INTERVAL_SECONDS, so leaving takes two
	 * presses within that time.
	 */
	boolean backPressed = false;
	int BACK_INTERVAL_SECONDS = 3; 
	@Override
	public void onBackPressed() {
		Toast back_warning_toast = Toast.makeText(this, getString(R.string.back_warning), Toast.LENGTH_LONG);
		if (backPressed) {
			backPressed = false;
			back_warning_toast.cancel();
    		super.onBackPressed();
		} 
		else {
			back_warning_toast.show();
			backPressed = true;
			Handler backtwice_handler = new Handler();
			// The reset runs 3 * 1000 = 3000 ms later on the main thread; a second press before
			// then passes to the superclass and leaves.
			backtwice_handler.postDelayed(new Runnable() { public void run() { backPressed = false; }}, BACK_INTERVAL_SECONDS * 1000);
		}
	}

	  /**
	   * Moves the selected layer by the change in the gesture's focus point since the last event,
	   * cut to whole pixels.
	   */
	  private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
	        @Override
	        public boolean onMove(MoveGestureDetector detector) {
	            if (!no_selection && images.size() > 0 && selected < images.size()) {
	                images.get(selected).movOnly((int) detector.getFocusDelta().x,
	                        (int) detector.getFocusDelta().y);
	            }
	            return true;
	        }
	    }

	  private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
	        // rot holds whole degrees, so the part of a turn below a degree waits here for the next
	        // event instead of being cut off each time.
	        private float rest = 0;
	        @Override
	        public boolean onRotate(RotateGestureDetector detector) {
	            if (!no_selection && images.size() > 0 && selected < images.size()) {
	                CustomDrawableView v = images.get(selected);
	                // The detector's delta is subtracted, so its sign is reversed relative to rot.
	                // Deltas of -0.6 twice give rest 0.6 with nothing applied, then 1.2, so rot
	                // gains 1 and rest keeps 0.2.
	                rest -= detector.getRotationDegreesDelta();
	                v.rot += (int) rest;
	                rest -= (int) rest;
	                // Maps rot into the bar's 0..360 range: rot -200 gives -20 % 360 = -20,
	                // corrected to 340, and the bar listener then applies rotA(160), the same
	                // angle as -200.
	                int r = (images.get(selected).rot+180)%360;
	                SeekBar bar =((SeekBar) Adjust.this.findViewById(R.id.seekBarR));
	                if(r<0) r+=360;
	                bar.setProgress(r);
	            }
	            return true;
	        }
	    }
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies in this event's factor, so events compound: factors 1.1 and 1.1 take 1.0
            // to 1.21.
            mScaleFactor *= detector.getScaleFactor();


            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(.05f, Math.min(mScaleFactor, 10.0f));
            
            Utils.log_d("zoom", " mScaleF "+mScaleFactor+" scalefactor "+detector.getScaleFactor());

            // The bar is set first: its listener applies the bar's coarser value, which the
            // pinch's own factor then replaces.
            if (!no_selection && images.size() > 0 && selected < images.size()) {
            	((SeekBar) findViewById(R.id.seekBar1))
							.setProgress((int) (mScaleFactor * 50));
				// Example: mScaleFactor 1.21 sets progress 60, so the bar first applies 1.2 and
				// this call then sets the exact 1.21. Above 2.0 the bar stays at its maximum of
				// 100 while the layer keeps growing up to 10.
				images.get(selected).zoomA(mScaleFactor);
				}
            
            return true;
        }

    }
}
