/*
 * Streams the resource at the URL passed to execute on a background thread, counting bytes as they
 * arrive and publishing the running total. onProgressUpdate runs on the UI thread and maps that
 * total onto an optional progress bar that starts 30 percent filled. Any exception is logged and
 * recorded in problem, and nothing is returned.
 */
package com.obvotra.components.internet;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.obvotra.components.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AsyncDownloadImage extends AsyncTask<String, Integer, Void> {

	private ProgressBar pb = null;
	private boolean problem = false;
	/**
	 * Running byte count, published after each chunk is read.
	 */
	private int acum=0;
	int length;
	String image_url;
	private Activity activity;

	public AsyncDownloadImage (Activity a) {
		activity=a;
	}

	@Override
	protected Void doInBackground(String... params) {
		image_url=params[0];
		try {
			File file = null;

			URL url = new URL(image_url);
			URLConnection ucon = url.openConnection();

			// Content length sizes the progress bar. It is read before publishing 0 so that the
			// first update can use it.
			length=ucon.getContentLength();

			publishProgress(0);

			// download the file
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			FileOutputStream fos = new FileOutputStream(file);

			byte[] buffer = new byte[1024];
			int count;
			while((count = bis.read(buffer))!= -1) {
				acum += count;

				publishProgress(acum);

				fos.write(buffer,0,count);
			}

			fos.close();
		} catch(Exception e){
			Utils.log_printStackTrace(e);
			problem = true;
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if ( progress[0]==0 && pb != null ) {
			// The bar gets an extra 30 percent of length as a head start. For length 1000, max is
			// 1300 and progress starts at 300, so after 512 bytes it shows 812.
			pb.setMax( length+Math.round(length*0.3f) );
			pb.setProgress( Math.round(length*0.3f) );
		}
		if (pb != null) {
			pb.setProgress( Math.round(length*0.3f)+progress[0] );
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

}
