package com.obvotra.components.images.wasp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sample implementation of a {@link BitmapLoader}. It loads a Bitmap from the resources.
 */
public class ResourceBitmapLoader implements BitmapLoader {

	private final Resources mResources;
	private final int				mResId;

    /**
     * Default constructor to access the class methods.
     *
     * @param resources the resources to access.
     * @param resId the resources id.
     */
	public ResourceBitmapLoader(Resources resources, int resId) {
		this.mResources = resources;
		this.mResId = resId;
	}

    /**
     * Implementation of the load method to load the bitmap element(url) onto the destination file, where
     * the bitmap is stored.
     *
     * @param context the application context.
     * @param url the URL from which to get the content of the file.
     * @param destination the file where the content fetched from {@code url} is stored.
     */
	@Override
	public void load(Context context, String url, File destination) {
		// The url argument is ignored: every call writes the same resource.
		final Bitmap bitmap = BitmapFactory.decodeResource(this.mResources, this.mResId);
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(destination);
			// JPEG has no alpha channel, so any transparency in the resource is lost. Quality 100
			// is the least lossy setting.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		} catch (FileNotFoundException e) {
			Utils.log_printStackTrace(e);
		} finally {
			// Closing in finally releases the stream even if compress throws.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					Utils.log_printStackTrace(e);
				}
			}
		}
	}

}
