package com.obvotra.components.images.wasp;

import android.content.Context;

import java.io.File;

/**
 * Bitmap loaders must implement this interface, and the Bitmap itself must be available in the location identified by
 * the file parameter.
 */
public interface BitmapLoader {

	/**
	 * Failure is not reported: there is no return value and no checked exception.
	 */
	public void load(Context context, String url, File file);

}
