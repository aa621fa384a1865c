package com.obvotra.components.images.wasp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Memory cache of bitmaps by key (a url, a path or a caller's own key). Urls not in memory are
 * loaded on a background thread, through a file in {@link IOUtils#getCacheDirectory(Context)},
 * and the observers registered for them are notified when the load ends.
 */
public class BitmapHelper {

	/**
	 * A cached bitmap, or one still loading, and the observers waiting for it.
	 */
	public static class BitmapRef extends Observable {

		private final String uri;
		private Bitmap bitmap;

		BitmapRef(String uri, Bitmap bitmap) {
			this.uri = uri;
			this.bitmap = bitmap;
		}

		public String getUri() {
			return uri;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		/**
		 * Each observer is told once, then forgotten.
		 */
		private void publish() {
			setChanged();
			notifyObservers(bitmap);
			deleteObservers();
		}
	}

	/**
	 * Downloads an http(s) url into the file; on failure no file is left.
	 */
	private static final BitmapLoader NETWORK_LOADER = new BitmapLoader() {
		@Override
		public void load(Context context, String url, File file) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				InputStream is = connection.getInputStream();
				OutputStream os = new FileOutputStream(file);
				Utils.CopyStream(is, os);
				os.close();
				is.close();
				connection.disconnect();
			} catch (IOException e) {
				Utils.log_e("BitmapHelper", "Error downloading " + url, e);
				file.delete();
			}
		}
	};

	private static BitmapHelper instance;

	private final Map<String, BitmapRef> cache = new HashMap<String, BitmapRef>();

	public static synchronized BitmapHelper getInstance() {
		if (instance == null) {
			instance = new BitmapHelper();
		}
		return instance;
	}

	/**
	 * @return the cached bitmap, or null if it is missing, still loading or recycled.
	 */
	public synchronized Bitmap getBitmap(String key) {
		BitmapRef ref = cache.get(key);
		if (ref != null && BitmapUtils.isBitmapValid(ref.getBitmap())) {
			return ref.getBitmap();
		}
		return null;
	}

	private synchronized void put(String key, Bitmap bitmap) {
		cache.put(key, new BitmapRef(key, bitmap));
	}

	public synchronized void clearCache() {
		cache.clear();
	}

	/**
	 * Deletes the files in the cache directory (downloaded bitmaps among them); folders are kept.
	 */
	public void deleteAllCachedFiles(Context context) {
		File[] files = IOUtils.getCacheDirectory(context).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Loads observer.getUrl(): an http(s) url is downloaded, anything else is read as a local path.
	 */
	public void registerBitmapObserver(Context context, BaseBitmapObserver observer) {
		registerBitmapObserver(context, observer,
				observer.getUrl().startsWith("http") ? NETWORK_LOADER : null);
	}

	/**
	 * Loads observer.getUrl() in the background with the loader (which writes the bitmap to a cache
	 * file), caches it and notifies the observer. Observers of a url already loading wait for that
	 * load; a url already cached notifies the observer at once.
	 */
	public void registerBitmapObserver(final Context context, BaseBitmapObserver observer, final BitmapLoader loader) {
		final String url = observer.getUrl();
		final File file = loader == null ? new File(url)
				: new File(IOUtils.getCacheDirectory(context), String.valueOf(url.hashCode()));
		final BitmapRef ref;
		Bitmap loaded;
		boolean start = false;
		synchronized (this) {
			BitmapRef cached = cache.get(url);
			// A recycled bitmap is loaded again.
			if (cached == null || (cached.getBitmap() != null && cached.getBitmap().isRecycled())) {
				cached = new BitmapRef(url, null);
				cache.put(url, cached);
				start = true;
			}
			ref = cached;
			loaded = ref.getBitmap();
			if (loaded == null) {
				ref.addObserver(observer);
			}
		}
		if (loaded != null) {
			observer.update(ref, loaded);
		} else if (start) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = null;
					try {
						if (loader != null && !file.exists()) {
							loader.load(context, url, file);
						}
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					} catch (OutOfMemoryError e) {
						Utils.log_printStackTrace(e);
					}
					synchronized (BitmapHelper.this) {
						if (bitmap != null) {
							ref.bitmap = bitmap;
						} else {
							// A later registration tries again; a bad download is not kept.
							cache.remove(url);
							if (loader != null) {
								file.delete();
							}
						}
					}
					ref.publish();
				}
			}).start();
		}
	}

	/**
	 * The cached bitmap of url scaled, keeping its aspect ratio, to cover width x height. Only a
	 * url already in memory gives a result; null otherwise.
	 */
	public Bitmap getScaledBitmap(Context context, String url, int width, int height) {
		String key = url + "?w=" + width + "&h=" + height;
		Bitmap scaled = getBitmap(key);
		Bitmap source = getBitmap(url);
		if (scaled == null && source != null) {
			float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
			scaled = createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
					Math.max(1, Math.round(source.getHeight() * scale)), true);
			put(key, scaled);
		}
		return scaled;
	}

	public Bitmap decodeResource(Resources res, int id) {
		return BitmapFactory.decodeResource(res, id);
	}

	public Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
		return BitmapFactory.decodeResource(res, id, opts);
	}

	public Bitmap decodeStream(InputStream is, String key) {
		return decodeStream(is, key, true, null, true);
	}

	public Bitmap decodeStream(InputStream is, String key, BitmapFactory.Options opts) {
		return decodeStream(is, key, true, opts, true);
	}

	/**
	 * @param useCache    return the bitmap already cached under key, if any, instead of decoding.
	 * @param addToCache  cache the decoded bitmap under key.
	 */
	public Bitmap decodeStream(InputStream is, String key, boolean useCache, BitmapFactory.Options opts,
			boolean addToCache) {
		Bitmap bitmap = useCache ? getBitmap(key) : null;
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeStream(is, null, opts);
			if (addToCache && bitmap != null) {
				put(key, bitmap);
			}
		}
		return bitmap;
	}

	public Bitmap createBitmap(Bitmap src) {
		return Bitmap.createBitmap(src);
	}

	public Bitmap createBitmap(Bitmap src, int x, int y, int width, int height) {
		return Bitmap.createBitmap(src, x, y, width, height);
	}

	public Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix m, boolean filter) {
		return Bitmap.createBitmap(src, x, y, width, height, m, filter);
	}

	public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		return Bitmap.createBitmap(width, height, config);
	}

	public Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
		return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
	}

	/**
	 * A new bitmap holding what the view draws at its current size.
	 */
	public Bitmap getDrawingCache(View view) {
		Bitmap bitmap = createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
