/*
 * Loads a bitmap into an image view under the key url+"?"+view and tags the view with the same
 * string. After a load, the Runnable posted to the UI thread sets the bitmap only when the tag
 * still equals the key and its text after the last '?' equals view. Otherwise it logs an error.
 */
package com.obvotra.components.images.wasp;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.obvotra.components.utils.Utils;

import java.lang.ref.WeakReference;

public class BitmapObserverLio  extends BaseBitmapObserver {

	private final WeakReference<ImageView> viewRef;
	private final String view;

	public BitmapObserverLio(ImageView imgView, String url, String view, Handler uiThreadHandler) {
		// With url "a.jpg" and view "3", the key and tag become "a.jpg?3", so the same url loaded
		// for two views gets two distinct keys.
		super(url+"?"+view, uiThreadHandler);
		viewRef = new WeakReference<ImageView>(imgView);
		this.view = view;
		imgView.setTag(url+"?"+view);
	}

	@Override
	protected void doLoad(BitmapHelper.BitmapRef ref, final Bitmap bitmap) {

		final ImageView actualView = viewRef.get();

		if (actualView == null || !BitmapUtils.isBitmapValid(bitmap)) {
			return;
		}

		final String refUri = ref.getUri();
		getHandler().post(new Runnable() {

			@Override
			public void run() {
				String tag = (String)actualView.getTag();
				// lastIndexOf splits at the final '?', so a '?' inside the url stays in the url
				// part.
				int ind = tag.lastIndexOf('?');
				String strUrl = tag.substring(0,ind);
				String strview = tag.substring(ind+1);

				if (refUri.equals(tag)&&strview.equals(view)){
					actualView.setImageBitmap(bitmap);
				}
				else{
					Utils.log_e("bol","ERROR in thumb " + view + " viewpos " + strview);
				}
			}
		});

	}
}
