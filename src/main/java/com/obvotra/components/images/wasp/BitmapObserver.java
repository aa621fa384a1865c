package com.obvotra.components.images.wasp;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 *         Bitmap observer, an extension of the BaseBitmapObserver, which sets a image view with the bit map.
 */
public class BitmapObserver extends BaseBitmapObserver {

	/**
	 * A weak reference lets a discarded view be collected while its load is still pending.
	 */
	private final WeakReference<ImageView> viewRef;

    /**
     * Default constructor to access the most important methods.
     *
     * @param imgView the image view to handle.
     * @param url     the url to access.
     * @param uiThreadHandler the handler to use on the UI thread.
     */
	public BitmapObserver(ImageView imgView, String url, Handler uiThreadHandler) {
		super(url, uiThreadHandler);
		viewRef = new WeakReference<ImageView>(imgView);

		// The tag records the url this view wants now; a later observer for the same view
		// overwrites it.
		imgView.setTag(url);

	}

    /**
     * Load the bitmap ref onto the view.
     *
     * @param ref the bitmap ref to load.
     */
	@Override
	protected void doLoad(BitmapHelper.BitmapRef ref, final Bitmap bitmap) {

		final ImageView actualView = viewRef.get();

		// Nothing is posted if the view was collected or the bitmap is unusable.
		if (actualView == null || !BitmapUtils.isBitmapValid(bitmap)) {
			return;
		}

		final String refUri = ref.getUri();
		getHandler().post(new Runnable() {

			@Override
			public void run() {
				// Rechecked on the UI thread because the view may have been given a new url since
				// the load started.
				if (refUri.equals(actualView.getTag())) {
                    actualView.setImageBitmap(bitmap);
                    actualView.setVisibility(View.VISIBLE);
				}
			}
		});

	}
}
