/*
 * Shows a video produced remotely. onCreate runs the subclass's uploadPhoto on a worker thread.
 * post() sends a multipart request, gets the video URL from the subclass, stores it in video_url
 * and hands control to returnRes on the UI thread, which points the VideoView at it and lets
 * PlayVideo loop playback once prepared. downloadVideo copies the file into the public Movies
 * folder, and shareVideo reuses that copy for a share intent, with saved, path and fileName as
 * shared state. Failures in post end in toast runnables that reach showRetryButton, whose Retry
 * either replays video_url or uploads again.
 */
package com.obvotra.components.activities;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.HttpClientBuilder;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.GenericAlertDialog;
import com.obvotra.components.internet.InternetUtils;
import com.obvotra.components.utils.Ads;
import com.obvotra.components.utils.Save;
import com.obvotra.components.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Activity that shows a created video and lets the user save or share it
 *
 */

@SuppressLint("NewApi")
public abstract class DoneVideoActivity extends ActionBarActivity {
	
	protected static final String TAG = "Go";
	
	protected Bitmap bmp;
	
	/**
	 * Used only while saved_temp is true: getVideoPath falls back to this cache location, and
	 * onDestroy schedules the file there for deletion.
	 */
	protected String cachepath;
	protected String cachefileName;
	protected String fileName;
	protected Uri saved_uri;
	
	/**
	 * Set by post to the server URL plus a cachebreaker query. It is read by returnRes,
	 * downloadVideo and the Retry button.
	 */
	protected String video_url;
	
	/**
	 * Must be non-null by the time onCreate reaches its check, or an IllegalStateException is
	 * thrown. It runs on a new "UploadThread" at creation and again on Retry.
	 */
	protected Runnable uploadPhoto;
	
	/**
	 * Redraws pb, so pb must already be assigned, which post does from getProgressBar.
	 */
	public Runnable invalidatePB = new Runnable() {
		public void run() {
			pb.invalidate();
		}
	};
	
	
    //error indicators 
    protected boolean error = false;
    /**
     * Becomes true only after downloadVideo finishes copying. shareVideo and getVideoPath read it
     * to decide whether a local copy exists.
     */
    protected boolean saved = false;
	/**
	 * When true and saved is false, getVideoPath returns the cache file instead of the downloaded
	 * one.
	 */
	protected boolean saved_temp;
	protected boolean done = false;
	/**
	 * onCreate sets this to the Pictures folder plus the app name; downloadVideo then overwrites
	 * it with the Movies folder path used for the actual file.
	 */
	protected String path = "";
	protected String appname = "";
	private String size="";
	/**
	 * Used as the file extension choice; downloadVideo resets it to "MP4" if it is null or empty.
	 */
	private String format = "MP4";
	
	/* ADS VARIABLES */
	
	protected String AD_ID_GOOGLE = "";
	protected String AD_ID_AMAZON = "";
	protected String AMAZON_KEY = "";
	protected String AD_ID_INTERSTITIAL_GOOGLE = "";
	
	/**
	 * Assigned lazily in post on the first request. Its max is 25, and it is set to 5 once the
	 * response arrives, so 20%.
	 */
	public ProgressBar pb=null;
	
	/**
	 * The common end of every failure runnable. It hides and zeroes the progress bar, stops the
	 * animation and shows the curtain with Retry and Cancel so the user can choose.
	 */
	private Runnable showRetryButton = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(DoneVideoActivity.this, getString(R.string.error_short) + " Video load", Toast.LENGTH_SHORT).show();
			getSupportActionBar().setTitle(R.string.error_short);
			getRetryButton().setVisibility(View.VISIBLE);
			getCancelButton().setVisibility(View.VISIBLE);
			getProgressBar().setProgress(0);

			getProgressBar().setVisibility(View.GONE);
			clearAnimation();
			
			findViewById(R.id.video_curtain).setVisibility(View.VISIBLE);
		}
	};
	
	
	/**
	 * Each of these runs on the UI thread, so the inner runOnUiThread call executes
	 * showRetryButton immediately rather than queueing it.
	 */
	protected Runnable videoNotFoundRes = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(DoneVideoActivity.this, getString(R.string.error_short), Toast.LENGTH_SHORT).show();

			runOnUiThread(showRetryButton);
		}
	};

	protected Runnable errorRes = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(DoneVideoActivity.this, getString(R.string.error_short), Toast.LENGTH_SHORT).show();

			runOnUiThread(showRetryButton);
		}
	};

	

	/**
	 * post uses this for any exception other than UnknownHostException during sending, parsing or
	 * the status check, not only for real timeouts.
	 */
	protected Runnable timeoutRes = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(DoneVideoActivity.this, getString(R.string.error_short) + " " +getString(R.string.timeout), Toast.LENGTH_SHORT).show();

			runOnUiThread(showRetryButton);
		}
	};

	/**
	 * Chosen when the host name cannot be resolved, which usually means there is no connection.
	 */
	protected Runnable noInternetRes = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(DoneVideoActivity.this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
			runOnUiThread(showRetryButton);
		}
	};

	/**
	 * Runs on the UI thread, either posted by post or called directly by Retry. That matters
	 * because AsyncTask.execute must be called from the UI thread.
	 */
	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			if (videoView != null && video_url != null) {
				
				videoView.setVideoURI(Uri.parse(video_url));
				
				// Marks that a URL has been handed to the player, even before playback actually
				// starts.
				done = true;
				try {
					new PlayVideo().execute();
				} catch (Exception e) {
					Utils.log_e("play video","Activity already closed??");
					Utils.log_printStackTrace(e);
				}
			}
		}
	};
	
	/**
	 * Task that plays the video 
	 */
	private class PlayVideo extends AsyncTask<Void, Integer, Void>
	{
		int duration=0;
		int current=0;
		private boolean problem = false;
		
		@Override
		protected Void doInBackground(Void... params) {
	
			// Only registers listeners; the MediaPlayer is prepared from the URI set earlier in
			// returnRes, and onPrepared fires once that finishes.
			if(videoView!=null) 
			{	
			
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					@SuppressLint("NewApi") public void onPrepared(MediaPlayer mp)
					{
						videoView.setVisibility(View.VISIBLE);
					    boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
					    if (tabletSize) 
					    {
					        if (size.equals("large")) {
					        }
					    }
						try
						{
							// Looping plus the completion listener below keep the video repeating.
							// The try block absorbs state errors if the player has already been
							// released.
							mp.setLooping(true);
							if (!mp.isPlaying()) mp.start();						
						}
						catch(Exception e)
						{
							Utils.log_e("ERROR", "mp illegal state, maybe closed");
							Utils.log_printStackTrace(e);
						}
						// Once the first frame is ready, the waiting state ends: the animation
						// stops, menu items appear and the title changes.
						clearAnimation();
						showImageMenuItems();

						getSupportActionBar().setTitle(getString(R.string.nice_work));
					}
				});
				
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						Utils.log_i("videoview","completion!!!!!!! looping");
						if (!mp.isPlaying()) mp.start();
					}
				});
				
				videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						problem = true;
						GenericAlertDialog.alert(getString(R.string.error_short), getString(R.string.error_video), DoneVideoActivity.this);
						// Returning true marks the error as handled, so the completion listener is
						// not called afterwards.
						return true;
					}
				});
			}
			return null;
		}
		
	}
	
	/**
	 * Task that downloads the video to the movies folder
	 */
	protected Runnable downloadVideo = new Runnable() 
	{
        @Override
		public void run() 
        {
        	try
        	{
        		// The download target is Movies plus the app_name resource, not the Pictures path
        		// set in onCreate.
        		path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/" + getString(R.string.app_name);
    			if (format==null||format.equals("")) format = "MP4";
    			// The file name comes from Save.selectFilename, given the folder, app name and
    			// format.
    			fileName = Save.selectFilename(getBaseContext(), path, getAppName(), format);

        	    URL url = new URL(video_url);
        	    
        	    File file = new File(path,fileName);
        	    Utils.log_i("download","filename " + file.getAbsolutePath());
        	    
        	    long startTime = System.currentTimeMillis();
        	    
       
        	    URLConnection ucon = url.openConnection();
        	    
        	    /*
        	     * Define InputStreams to read from the URLConnection.
        	     */
        	    InputStream is = ucon.getInputStream();
        	    BufferedInputStream bis = new BufferedInputStream(is);
        	    
        	    /*
        	     * Read bytes to the Buffer until there is nothing more to read(-1).
        	     */
        	    
        	    FileOutputStream fos = new FileOutputStream(file);
        	    
        	    int current = 0;
        	    byte[] buffer = new byte[1024];      
        	        	    
        	    // Copies in 1024-byte chunks until read returns -1 at end of stream. For example,
        	    // a 2500-byte file takes writes of 1024, 1024 and 452 bytes.
        	    while ((current = bis.read(buffer)) != -1) 
        	    {
        	        fos.write(buffer, 0, current);
        	    }

        	    fos.close();

        	    // saved is set only after the copy completes, so an IOException leaves it false
        	    // and shareVideo stops early.
        	    runOnUiThread(savedThread);
        		saved = true;
        		
        		
        		
        		String mimetype = "video/mp4";
				// Asks the media scanner to index the new file so gallery apps can see it. The
				// callback only logs the result.
				MediaScannerConnection.scanFile(getApplicationContext(),new String[] {file.toString() }, new String[] {mimetype},
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							Utils.log_i("mediascanner","scan completed uri " + uri + " path "+path);
						}
					});

			} 
        	catch (IOException e) 
        	{
        	    Utils.log_e("ImageManager", "Error: " + e);
        	    // Nothing was saved: the wait frame goes and the person is told.
        	    runOnUiThread(new Runnable() { public void run() {
        	    	sharedThread.run();
        	    	Toast.makeText(DoneVideoActivity.this, getString(R.string.error_short), Toast.LENGTH_SHORT).show();
        	    }});
        	}
        	
        }
    };
    
    /**
	 * Task that shares the video, downloading it first if not saved yet
	 */
	protected Runnable shareVideo = new Runnable() 
	{
        @Override
		public void run() 
        {
        	// The download runs synchronously on the caller's thread. Network access is not
        	// allowed on the UI thread, so this runnable needs a worker thread. A failed download
        	// shares nothing.
        	if (!saved) {
        		downloadVideo.run();
        		if (!saved) return;
        	}
        	
        	// Registers the downloaded file in MediaStore so other apps get a content URI. If
        	// insert returns null, the plain file URI below is used instead.
        	ContentValues content = new ContentValues(4);
			content.put(MediaStore.Video.VideoColumns.TITLE,
					getAppName() + "Video");
			content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
					System.currentTimeMillis() / 1000);
			content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			String name = path + "/" + fileName;
			Utils.log_i("share","name "+name);
			content.put(MediaStore.Video.Media.DATA, name);
			ContentResolver resolver = getContentResolver();
			Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
			
			if (uri==null) uri = Uri.fromFile(new File(name));
			
			Utils.log_d("DoneVideoActivity","uri: " + uri);
			
			
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("video/*");
			share.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(share, getString(R.string.share)));
			
			// Hides the wait frame once the chooser has been launched.
			runOnUiThread(sharedThread);
        }
    };
    
    
    /**
     * Posted after a successful download. It hides the wait frame and shows the toast only if the
     * layout has that frame, then switches playback to the local copy.
     */
    private Runnable savedThread = new Runnable()
    {
		@Override
		public void run() 
		{			
			if (findViewById(R.id.wait_frame)!=null) 
			{
				findViewById(R.id.wait_frame).setVisibility(View.GONE);
				Toast.makeText(DoneVideoActivity.this, getString(R.string.video_saved), Toast.LENGTH_SHORT).show();
			}
			
			if(videoView!=null)
			{
				videoView.setVideoPath(path+"/"+fileName);
				videoView.start();
			}
		}
    };
    
    /**
     * Also used on download failure, to clear the wait frame without any success message.
     */
    private Runnable sharedThread = new Runnable()
    {
		@Override
		public void run() {			
			if (findViewById(R.id.wait_frame)!=null) 
			{
				findViewById(R.id.wait_frame).setVisibility(View.GONE);
			}
		}
    };
        
	/**
	 * On create from ActionBarActivity
	 */
    @Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
		setContentView(R.layout.done_video);
		
		// getAppName throws if setAppname has not been called yet, so the subclass must set it
		// before this point.
		path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getAppName();
		
		Utils.setTitleSupport(this, getString(R.string.nice_work),0);		
		getSupportActionBar().setTitle(getString(R.string.processing));
		
		// videoView is null on a fresh instance, so the view and media controller are wired up
		// here. The else branch only resumes playback.
		if (videoView==null)
		{
			videoView=(VideoView)findViewById(R.id.test_video_view);
	
			// create a media controller and set it to the video view
			mediaController = new MediaController(this); 
			videoView.setMediaController(mediaController);
		}
		else 
		{
			videoView.start();
		}
		
		startAnimation();
		
		// Ads are set up only when isFull returns false. Amazon registration also needs
		// AMAZON_KEY, filled in by setAdsIds.
		if (!isFull()) {
			setAdsIds();
			
			if(Utils.isAmazon()==true) 
			{
				Ads.registerAmazonApp(this, AMAZON_KEY);
			}
			
			showAd();
		}
		
		if(uploadPhoto == null) {
			Utils.log_e(TAG, "ERROR uploadPhoto not implemented");
			throw new IllegalStateException();
		}
				
		// The listeners must be in place before the upload starts, because its failure runnables
		// make these buttons visible.
		setRetryAndCancelButtons();
		
		error = false;
		Thread thread = new Thread (null,uploadPhoto ,"UploadThread");
		thread.start();
	}
    
    /**
     * Set the application name
     * @param name application name
     */
    public void setAppname(String name) { appname = name; }
    
    /**
     * Fails fast with IllegalStateException when the name is still empty, rather than building
     * paths from an empty name.
     */
    private String getAppName() {
    	if (appname.equals("")) {
    		throw new IllegalStateException("AppName not established!");
    	} else {
    		return appname;
    	}
    }
    
    private void setRetryAndCancelButtons() {
    	getRetryButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Without a connection, only a dialog is shown and the buttons stay visible.
				// Otherwise a stored, matching video_url is replayed through returnRes without a
				// new upload; if there is none, the whole upload runs again.
				if(InternetUtils.isInternetOn(DoneVideoActivity.this) == false) {
					InternetUtils.showNoInternetDialog(DoneVideoActivity.this);
				} else {
					getRetryButton().setVisibility(View.GONE);
					getCancelButton().setVisibility(View.GONE);
					findViewById(R.id.video_curtain).setVisibility(View.GONE);
					
					if(video_url!=null && isValidAddress(video_url) == true) {
						getSupportActionBar().setTitle(getString(R.string.processing));
		
						startAnimation();
						
						returnRes.run();
					} else {
						getSupportActionBar().setTitle(getString(R.string.processing));
		
						startAnimation();
						
						Thread thread = new Thread (null,uploadPhoto ,"UploadThread");
						thread.start();
					}
				}
			}
			
			// Only a substring check on the URL, with no parsing.
			private boolean isValidAddress(String url) {
				return url != null && url.contains("photomontager");
			}
		});
    	
    	getCancelButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DoneVideoActivity.this.finish();
			}
		});
    }
    
    
    /** Set ads */
    public abstract void setAdsIds();
    public abstract boolean isFull();
    public abstract void removeAd();
    public abstract void showAd();
    
    
    /**
     * For users who have not bought the full version, the ad is removed and shown again so it fits
     * the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	if (!isFull()) {
    		removeAd();
	    	showAd();
    	}
    }
    
    protected abstract void startAnimation();
   
    protected abstract void clearAnimation();
    
    protected abstract void showImageMenuItems();

    /** Get the Cancel button */
    public abstract TextView getCancelButton();
    
    /** Get the Retry button */
    public abstract TextView getRetryButton();
    
    /** Get the progress bar */
    public abstract ProgressBar getProgressBar();
    
	/**
	 * Clear objects (and call garbage collector) on destroy
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (bmp!=null)
		{
			bmp = null;
		}
		
		// Playback is stopped and the view released so the player does not keep running after the
		// activity is gone.
		if(videoView!=null) {
			videoView.pause();
			videoView.stopPlayback();
			
			videoView = null;
		}
		
		try
		{
		    if (saved_temp)
		    {
				File temp= new File(cachepath, cachefileName);
				// deleteOnExit only schedules deletion for when the VM exits; the file is not
				// removed now.
				temp.deleteOnExit();
				saved_temp = false;
		    }
		}
		catch(NullPointerException e)
		{
			Utils.log_e("go", "Null pointer in delete savedtemp");
			Utils.log_printStackTrace(e);
		}

		System.gc();
	}
	
	/**
	 * Example: saved false and saved_temp true gives cachepath/cachefileName; both false shows a
	 * toast and returns null; saved true gives path/fileName.
	 */
	public String getVideoPath()
	{
	
		String tmp_path;
		String tmp_fileName;
		   if (!saved && saved_temp)
			{
			    tmp_path = cachepath;
			    tmp_fileName = cachefileName;
			}
			else
			{
			    if (!saved)
			    {
					Toast.makeText(this, "ERROR: NOT SAVED IMAGE", Toast.LENGTH_SHORT).show();
					return null;
			    }
			    tmp_path = path;
			    tmp_fileName = fileName;
			}
		return tmp_path + "/" + tmp_fileName;
	}
    
    private VideoView videoView;
    private MediaController mediaController;
	
	/**
	 * Perform request to specified url.
	 * @param url url POST address
	 */
	public void post(String url, List<NameValuePair> nameValuePairs) {
		// 120 seconds, or 120000 ms, is used for both the connect timeout and the socket read
		// timeout.
		int TIMEOUT_SECONDS = 120;
		int timeoutConnection = TIMEOUT_SECONDS*1000;
		int timeoutSocket = TIMEOUT_SECONDS*1000;
		RequestConfig rc = RequestConfig.custom().setConnectTimeout(timeoutConnection).build();
		SocketConfig sc = SocketConfig.custom().setSoTimeout(timeoutSocket).build();
		HttpClientBuilder httpclientbuilder = HttpClientBuilder.create();
		HttpClient httpClient = httpclientbuilder.setDefaultRequestConfig(rc).setDefaultSocketConfig(sc).build();

		HttpPost httpPost = new HttpPost(url);
	    httpPost.addHeader("Cache-Control", "no-cache");
	    
	    try {
	    
	    	MultipartEntityBuilder mpeb = MultipartEntityBuilder.create();
	    	mpeb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	    	
	    	//add parameters from 'nameValuePairs'
            for (int index = 0; index < nameValuePairs.size(); index++) {
            	String param_name = nameValuePairs.get(index).getName();
            	String param_value = nameValuePairs.get(index).getValue();
            	Utils.log_i("post", "param " + param_name + " " +  param_value);
            	//check if there is an image at postparameters
                if ((param_name.equalsIgnoreCase("image") || param_name.equalsIgnoreCase("picture[file]"))) {
                	mpeb.addPart(param_name, new FileBody(new File(param_value)));
                	Utils.log_i("post", "image added to post " +  param_value);
                }
                else 
                {	//check if there is an mask at postparameters
                	if (param_name.equalsIgnoreCase("mask")) 
                	{
                		mpeb.addPart(param_name, new FileBody(new File(param_value)));
                		Utils.log_i("post", "mask added to post " +  param_value);
                	}
                	else	// for strings
                	{
                		if (param_name != null && param_value != null) {
                			mpeb.addPart(param_name, new StringBody(param_value, ContentType.create("text/plain", "UTF-8")));
                		} else {
                			Utils.log_e("post", "empty param name: " + param_name + " value: " + param_value);
                		}
                	}
                }
			}
	    	
            httpPost.setEntity(mpeb.build());
	    	
          
           try {
        	   Utils.log_d("post", "uploading photo");
        	   if (pb==null) 
        	   {
        		   pb = getProgressBar();
        		   if (pb!=null)
        		   {
        			   pb.setMax(25);
        			   pb.setProgress(0);
        		   }
        	   }
        	   		
        	   //Sending it
        	   HttpResponse response = httpClient.execute(httpPost);         	   
        	   Utils.log_d("post", "uploaded photo");
        	   
        	   if (pb!=null) 
    		   {
        		   pb.setProgress(5);
    		   }
        	   
        	   //get server's ansver
 	           String videourl = getVideoURL(response);

	           Utils.log_d("post", "url download "+ videourl);
	           
	           String time = Save.getDateString();
	           // The appended date string makes each request URL distinct, so cached copies are
	           // bypassed.
	           video_url = videourl + "?cachebreaker=" + time;
	           Utils.log_d("video_url",video_url);
	           // Any exception here is routed to timeoutRes by the catch below, so returnRes never
	           // runs for a video that is not ready.
	           checkVideoStatus(video_url);
	           
	           
	           runOnUiThread(returnRes);
	           
           } catch (UnknownHostException e) {
        	   Utils.log_printStackTrace(e);
        	   
               runOnUiThread(noInternetRes);
           } catch (Exception e) {
        	   Utils.log_printStackTrace(e);
        	   
        	   runOnUiThread(timeoutRes);
           } 
	    	
	    }
		catch (Exception e){
			runOnUiThread(errorRes);
			Utils.log_printStackTrace(e);
		}
	}
	
	protected abstract String getVideoURL(HttpResponse response);

	protected abstract void checkVideoStatus(String video_url) throws Exception;
}
