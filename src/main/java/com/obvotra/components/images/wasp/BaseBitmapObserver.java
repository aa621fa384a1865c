package com.obvotra.components.images.wasp;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.Observable;

/**
 * Observer of one url in the {@link BitmapHelper}. It is notified on the loading thread; subclasses
 * post their view changes through the handler.
 */
public abstract class BaseBitmapObserver implements UrlHolder {

	private final String url;
	private final Handler handler;

	public BaseBitmapObserver(String url, Handler uiThreadHandler) {
		this.url = url;
		this.handler = uiThreadHandler;
	}

	@Override
	public String getUrl() {
		return url;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Called when the load of the url ends; bitmap is null if it failed.
	 */
	protected abstract void doLoad(BitmapHelper.BitmapRef ref, Bitmap bitmap);

	@Override
	public void update(Observable observable, Object data) {
		BitmapHelper.BitmapRef ref = (BitmapHelper.BitmapRef) observable;
		doLoad(ref, ref.getBitmap());
	}
}
