package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.internet.EffidParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	/* logging, gated by the Constants flags; a null msg is logged as "null" */

	public static void log_d(String tag, String msg) {
		if (Constants.DEBUG) Log.d(tag, String.valueOf(msg));
	}

	public static void log_i(String tag, String msg) {
		if (Constants.INFO) Log.i(tag, String.valueOf(msg));
	}

	public static void log_w(String tag, String msg) {
		if (Constants.WARNING) Log.w(tag, String.valueOf(msg));
	}

	public static void log_e(String tag, String msg) {
		if (Constants.ERROR) Log.e(tag, String.valueOf(msg));
	}

	public static void log_e(String tag, String msg, Throwable tr) {
		if (Constants.ERROR) Log.e(tag, String.valueOf(msg), tr);
	}

	public static void log_printStackTrace(Throwable t) {
		if (Constants.ERROR) t.printStackTrace();
	}

	/* action bar */

	/**
	 * Sets the support action bar title and, when headerViewId is not 0, the text of that header
	 * TextView in the content view.
	 */
	public static void setTitleSupport(ActionBarActivity activity, String title, int headerViewId) {
		ActionBar ab = activity.getSupportActionBar();
		if (ab != null) ab.setTitle(title);
		if (headerViewId != 0)
			((TextView) activity.findViewById(headerViewId)).setText(title);
	}

	/** Shows (or hides) the drawable as the action bar logo. */
	public static void setLogoSupport(Activity activity, int drawable, boolean useLogo) {
		ActionBar ab = ((ActionBarActivity) activity).getSupportActionBar();
		ab.setLogo(drawable);
		ab.setDisplayShowHomeEnabled(useLogo);
		ab.setDisplayUseLogoEnabled(useLogo);
	}

	/* device and display */

	public static int dpToPixels(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getWidthOverrided(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	public static int getHeightOverrided(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size.y;
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getBoolean(R.bool.isTablet);
	}

	public static boolean isAmazon() {
		return Build.MANUFACTURER.equals(Constants.ManufacturerAmazon);
	}

	/** Two-letter language of the current configuration, e.g. "en". */
	public static String getLocale(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	/** Makes the window fullscreen and returns its display. */
	public static Display fullscreen(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return activity.getWindowManager().getDefaultDisplay();
	}

	public static boolean hasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/* photos */

	/**
	 * File path of a content:// Uri (its MediaStore DATA column) or a file:// Uri. When the
	 * provider gives no DATA the Uri's own path is returned.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				String path = null;
				if (cursor.moveToFirst())
					path = cursor.getString(0);
				cursor.close();
				if (path != null) return path;
			}
		}
		return uri.getPath();
	}

	/** The fixed file the camera writes its photo to. */
	public static Uri getStaticPhotoUri(Activity activity) {
		return Uri.fromFile(new File(activity.getExternalCacheDir(), "camera_photo.jpg"));
	}

	/**
	 * For an online gallery Uri (picasa, google photos), which gives no readable file path, copies
	 * the image into the cache directory and returns that path; "" for a local Uri.
	 */
	public static String getTempOnlineContent(Activity activity, Uri uri) throws IOException {
		if (!uri.toString().contains("gallery3d.provider/picasa")
				&& !uri.toString().contains("com.google.android.apps.photos.content"))
			return "";
		InputStream is = activity.getContentResolver().openInputStream(uri);
		String tempImagePath = IOUtils.getCacheDirectory(activity) + "/content_temp" + System.currentTimeMillis();
		if (!ImageUtils.saveBitmapFromInputStream(is, uri.toString(), tempImagePath))
			throw new IOException("Could not copy " + uri);
		return tempImagePath;
	}

	/* starting from outside */

	public static boolean isStartingFromWeb(Intent intent) {
		return Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
	}

	public static boolean isStartingFromGallery(Intent intent) {
		return Intent.ACTION_SEND.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_STREAM);
	}

	/** The link carries the effect id after "effid=", as in "com.moonlighting.lanritro://effid=123". */
	public static void loadEffectFromWeb(Activity activity, Intent intent, String baseUrl, EffidParser parser) {
		String data = intent.getData().toString();
		String effid = data.substring(data.indexOf("effid=") + "effid=".length());
		log_i("loadEffectFromWeb", "effid " + effid);
		parseEffect(activity, baseUrl, effid, parser);
	}

	/** Loads effect effid from the query url effset and hands it to the parser. */
	public static void parseEffect(Activity activity, String effset, String effid, EffidParser parser) {
		parser.startThread(effset + effid);
	}

	/* json, colours, files */

	public static JSONObject parseJSON(String json) {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			log_e("parseJSON", "error parsing " + json);
			return null;
		}
	}

	public static String getJsonString(JSONObject jo, String key, String def) {
		return jo.optString(key, def);
	}

	/** "RRGGBB" to an opaque ARGB colour. */
	public static int colorStringToInt(String color) {
		return 0xFF000000 | Integer.parseInt(color, 16);
	}

	public static void makeDirs(String path) {
		new File(path).mkdirs();
	}

	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[1024];
		int count;
		while ((count = is.read(buffer)) != -1)
			os.write(buffer, 0, count);
	}
}
