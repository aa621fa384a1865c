package com.obvotra.components.images.wasp;

import android.graphics.Bitmap;

/**
 * Bitmap checks shared by the observers and the callers of the cache.
 */
public final class BitmapUtils {

	/**
	 * A bitmap can be drawn only while it exists and has not been recycled.
	 */
	public static boolean isBitmapValid(Bitmap bitmap) {
		return bitmap != null && !bitmap.isRecycled();
	}
}
