package com.obvotra.components.images.wasp;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * File helpers of the bitmap cache.
 */
public final class IOUtils {

	/**
	 * The app's cache folder on the external storage when it is mounted, the internal one otherwise.
	 * Downloaded bitmaps are kept here under the hash code of their url.
	 */
	public static File getCacheDirectory(Context context) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = context.getExternalCacheDir();
		}
		return dir != null ? dir : context.getCacheDir();
	}
}
