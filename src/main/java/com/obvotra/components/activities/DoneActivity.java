/*
 * Sends a photo and its mask to a server, then downloads the processed result and shows it.
 * Subclasses provide the uploadPhoto runnable, the views, the ads and getImageURL, which reads the
 * result address from the server response. onCreate starts uploadPhoto on a background thread. The
 * post helper sends a multipart request, gets the result URL and, on the UI thread, starts
 * AsyncDownloadImage. That task writes the bytes into the cache directory, decodes them into bmp
 * and hands over to returnRes. Upload and download failures end in showRetryButton, whose Retry
 * handler either downloads again from image_url or repeats the whole upload.
 */
package com.obvotra.components.activities;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.TouchImageView;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.internet.InternetUtils;
import com.obvotra.components.utils.Ads;
import com.obvotra.components.utils.Save;
import com.obvotra.components.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Activity to confirm the result of the processing
 * 
 * Upload the files (image and mask) using HTTP POST,
 * then download the temporary result and show it.
 * 
 */
@SuppressLint("NewApi")
public abstract class DoneActivity extends ActionBarActivity {

    protected final static String TAG = "Go";

    protected boolean error = false;

    /**
     * Cache directory of the last download, set by AsyncDownloadImage. Together with cachefileName
     * it locates the temp file that getImagePath returns and onDestroy removes.
     */
    protected String cachepath;

    /**
     * Decoded result. It is written on the download worker thread and read on the UI thread in
     * onPostExecute and returnRes; null means there is nothing to show.
     */
    protected Bitmap bmp;

    /**
     * When true, getImagePath returns path/fileName rather than the cache copy.
     */
    protected boolean saved = false;

    /**
     * Guards returnRes so the bitmap is put on screen and showImageMenuItems runs only once.
     */
    protected boolean done = false;

    // True if there is a temp version of the file saved on the cache directory
    protected boolean saved_temp;

    // URL of the temp version of the file saved online
    protected String image_url;

    protected String cachefileName;

    /**
     * Public Pictures folder followed by the app name; filled in onCreate.
     */
    protected String path = "";

    protected String fileName;

    // Name of file, Uri where it's going to be saved
    protected Uri saved_uri;

    /**
     * Must be set through setAppname before onCreate runs, because an empty value makes getAppName
     * throw.
     */
    protected String appname = "";

    public void setAppname(String appname) {
        this.appname = appname;
    }

    private String getAppName() {
        if (appname.equals("")) {
            throw new IllegalStateException("AppName not established!");
        }
        return appname;
    }

    /**
     * Called when the activity is FIRST created
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.done);

        // getAppName throws IllegalStateException here if setAppname has not been called, so a
        // subclass has to set the name before this call.
        path = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + "/" + getAppName();

        Utils.setTitleSupport(this, getString(R.string.nice_work), 0);
        getSupportActionBar().setTitle(getString(R.string.processing));

        // Show ads
        if (!isFull()) {
            // The ID fields are filled first so that the store-specific registration and showAd
            // can read them.
            setAdsIds();
            if (Utils.isAmazon())
                Ads.registerAmazonApp(this, AMAZON_KEY);

            showAd();
        }

        // starts the animation
        startAnimation();

        // uploadPhoto is a field a subclass must assign before this point; if it is still null,
        // the activity stops with an exception.
        if (uploadPhoto == null) {
            Utils.log_e(TAG, "ERROR uploadPhoto not implemented");
            throw new IllegalStateException();
        }

        // The listeners are attached before the first upload starts, because a failure makes both
        // buttons visible through showRetryButton.
        setRetryAndCancelButtons();
        error = false;
        // The upload runs on its own thread because post blocks on the network; its outcome
        // reaches the UI only through runOnUiThread.
        Thread t = new Thread(null, uploadPhoto, "UploadThread");
        t.start();
    }

    private void setRetryAndCancelButtons() {

        getRetryButton().setOnClickListener(new View.OnClickListener() {

            // When the user hits 'Retry'
            @Override
            public void onClick(View v) {

                // Without a connection, only a dialog is shown and the buttons stay visible, so
                // the user can try again.
                if (!InternetUtils.isInternetOn(DoneActivity.this)) {
                    InternetUtils.showNoInternetDialog(DoneActivity.this);

                } else {
                    getRetryButton().setVisibility(View.GONE);
                    getCancelButton().setVisibility(View.GONE);

                    // If a result URL was already obtained and passes the check, only the download
                    // is repeated; otherwise the whole upload runs again on a new thread.
                    if (image_url != null && isValidAddress(image_url)) {
                        getSupportActionBar().setTitle(
                                getString(R.string.processing));
                        startAnimation();
                        new AsyncDownloadImage().execute(image_url);

                    } else {
                        getSupportActionBar().setTitle(
                                getString(R.string.processing));
                        startAnimation();
                        Thread t = new Thread(null, uploadPhoto, "UploadThread");
                        t.start();
                    }
                }
            }

            // Accepts a URL only if it contains a fixed substring.
            private boolean isValidAddress(String url) {
                return url.contains("photomontager");
            }
        });

        // Finsh the activity when hit cancel
        getCancelButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Called by returnRes once the bitmap is displayed.
     */
    protected abstract void showImageMenuItems();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The ad view is rebuilt for the new configuration; the image view is restarted only when
        // a downloaded temp file exists.
        if (!isFull()) {
            removeAd();
            showAd();
        }

        if (this.saved_temp)
            getTouchImage().restartView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (bmp != null) {
            bmp = null;
        }

        try {
            if (saved_temp) {
                File delete = new File(cachepath, cachefileName);
                // deleteOnExit only schedules removal for when the VM ends, so the file stays in
                // the cache while the process lives.
                delete.deleteOnExit();
                saved_temp = false;
            }
        } catch (NullPointerException e) {
            Utils.log_e("go", "Null pointer in delete savedtemp");
            Utils.log_printStackTrace(e);
        }
        System.gc();
    }

    /**
     * Retrieve the path for the image based on whether it's a saved file or a
     * temp saved file
     */
    public String getImagePath() {
        String tmp_path;
        String tmp_fileName;
        // Example: with saved true, the result is path/fileName. With saved false and saved_temp
        // true, it is cachepath/cachefileName. With both false, a toast is shown and null is
        // returned.
        if (saved || !saved_temp) {
            if (!saved) {
                Toast.makeText(this, "ERROR: NOT SAVED IMAGE",
                        Toast.LENGTH_SHORT).show();
                return null;

            } else {
                tmp_path = path;
                tmp_fileName = fileName;
            }
        } else {
            tmp_path = cachepath;
            tmp_fileName = cachefileName;
        }
        return tmp_path + "/" + tmp_fileName;
    }

    /**
     * Downloads the result image from the url into the cache directory and
     * decodes it
     */
    protected class AsyncDownloadImage extends AsyncTask<String, Integer, Void> {

        /** progress bar showing the download progress. */
        private ProgressBar pb = null;

        /**
         * Content length reported by the server, -1 when unknown; it scales the progress bar.
         */
        int length;

        /**
         * Running total of bytes read, passed to publishProgress.
         */
        private int acum = 0;

        public AsyncDownloadImage() {
        }

        @Override
        protected Void doInBackground(String... params) {

            // Stored so that Retry can download again without a new upload; from post, this
            // includes the cachebreaker query.
            image_url = params[0];

            cachepath = IOUtils.getCacheDirectory(DoneActivity.this)
                    .getAbsolutePath();

            cachefileName = Save.selectTempFilename(DoneActivity.this,
                    cachepath, getAppName(), "jpg");
            File file = new File(cachepath, cachefileName);
            HttpURLConnection ucon = null;
            try {
                URL url = new URL(image_url);

                Utils.log_i("download", "saving tmp image " + image_url + " in "
                        + file.getAbsolutePath());
                ucon = (HttpURLConnection) url.openConnection();

                ucon.setRequestProperty("Cache-Control", "no-cache");
                ucon.setConnectTimeout(10000);
                length = ucon.getContentLength();
                // Progress 0 makes onProgressUpdate create and size the bar before any bytes
                // arrive.
                publishProgress(0);

                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                FileOutputStream fos = new FileOutputStream(file);

                byte[] buffer = new byte[1024];
                int count = 0;
                while (true) {

                    // Reads at most 1024 bytes per pass; a count of -1 marks the end of the
                    // stream.
                    count = bis.read(buffer);
                    acum += count;

                    // end of stream
                    if (count == -1)
                        break;

                    publishProgress(acum);
                    fos.write(buffer, 0, count);
                }

                fos.close();
                Utils.log_i("download",
                        "downloaded " + image_url + " in "
                                + file.getAbsolutePath());

                // Set only after the whole body has been written, so onDestroy and getImagePath
                // see the temp file only when it is complete.
                saved_temp = true;
            } catch (Exception e) {
                // Any network or file error shows the retry controls and skips decoding, leaving
                // bmp unchanged.
                Utils.log_printStackTrace(e);

                runOnUiThread(showRetryButton);
                return null;
            } finally {
                if (ucon != null)
                    ucon.disconnect();
            }

            // Decoding runs on the worker thread, so onPostExecute only has to display the result.
            bmp = ImageUtils.decodeFile(file, 1920, image_url, true);
            Utils.log_d("go", "decoded bmp " + bmp);

            if (bmp != null) {
                Utils.log_i("go", "image in mem h" + bmp.getHeight() + " w "
                        + bmp.getWidth());
            } else
                runOnUiThread(showRetryButton);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            int progress = values[0];

            // The first call sets max to length plus 30% and fills the first 30%. Example: with
            // length 1000, max is 1300 and the bar starts at 300; after 500 bytes it shows 800.
            if (progress == 0 && pb == null) {
                pb = getProgressBar();
                pb.setMax(length + Math.round(length * 0.3f));
                pb.setProgress(Math.round(length * 0.3f));
            }

            pb.setProgress(Math.round(length * 0.3f) + progress);
            pb.invalidate();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Nothing happens here when bmp is null, because the failure paths have already queued
            // showRetryButton.
            if (bmp != null) {
                getProgressBar().setVisibility(View.GONE);
                returnRes.run();
            }
        }
    }

    /**
     * Uploads a photo to the server
     */
    protected Runnable uploadPhoto;

    /**
     * Uploads the parameters and files to the server with HTTP POST, then
     * downloads the resulting image
     */
    public void post(String url, List<NameValuePair> nameValuePairs) {

        // The same 120-second limit applies to connecting and to waiting on the socket.
        final int TIMEOUT_SECONDS = 120;

        int timeoutConnection = TIMEOUT_SECONDS * 1000;
        int timeoutSocket = TIMEOUT_SECONDS * 1000;

        RequestConfig rc = RequestConfig.custom()
                .setConnectTimeout(timeoutConnection).build();
        SocketConfig sc = SocketConfig.custom().setSoTimeout(timeoutSocket)
                .build();

        HttpClientBuilder httpclientbuilder = HttpClientBuilder.create();

        HttpClient httpClient = httpclientbuilder.setDefaultRequestConfig(rc)
                .setDefaultSocketConfig(sc).build();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Cache-Control", "no-cache");

        try {

            MultipartEntityBuilder mpeb = MultipartEntityBuilder.create();

            mpeb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // Parameters named image, picture[file] or mask, in any case, are sent as file parts
            // read from the path in the value. Other pairs with non-null name and value become
            // UTF-8 text parts; the rest are logged and skipped.
            for (int index = 0; index < nameValuePairs.size(); index++) {
                String param_name = nameValuePairs.get(index).getName();
                String param_value = nameValuePairs.get(index).getValue();

                Utils.log_i("post", "param " + param_name + " " + param_value);

                if (param_name.equalsIgnoreCase("image")
                        || param_name.equalsIgnoreCase("picture[file]")) {
                    mpeb.addPart(param_name, new FileBody(new File(param_value)));
                    Utils.log_i("post", "image added to post " + param_value);
                } else if (param_name.equalsIgnoreCase("mask")) {
                    mpeb.addPart(param_name, new FileBody(new File(param_value)));
                    Utils.log_i("post", "mask added to post " + param_value);
                } else if (param_name != null && param_value != null)
                    mpeb.addPart(param_name, new StringBody(param_value,
                            ContentType.create("text/plain", "UTF-8")));
                else
                    Utils.log_e("post", "empty param name: " + param_name
                            + " value: " + param_value);
            }

            httpPost.setEntity(mpeb.build());

            try {
                Utils.log_d("post", "uploading photo");
                // Blocks until the server answers. An unknown host leads to the no-internet
                // message, any other failure to the timeout message, and errors while building the
                // request to the generic error.
                HttpResponse response = httpClient.execute(httpPost);
                Utils.log_d("post", "uploaded photo");
                // Subclasses decide how the result address is read from the response.
                final String imageurl = getImageURL(response);
                Utils.log_d("post", "url download " + imageurl);

                // AsyncTask has to be started from the UI thread, so the download is posted there.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String time = Save.getDateString();
                        // Appends the current date string as a query parameter, together with the
                        // no-cache header.
                        new AsyncDownloadImage().execute(imageurl
                                + "?cachebreaker=" + time);
                    }
                });

            } catch (UnknownHostException e) {
                Utils.log_printStackTrace(e);
                runOnUiThread(noInternetRes);
                return;
            } catch (Exception e) {
                Utils.log_printStackTrace(e);
                runOnUiThread(timeoutRes);
                return;
            }

        } catch (Exception e) {
            runOnUiThread(errorRes);
            Utils.log_printStackTrace(e);
        }

    }

    /**
     * Gets the url to download the image once it has been uploaded
     */
    protected abstract String getImageURL(HttpResponse response);

    /**
     * Puts the screen into its error state: error title, both buttons visible, progress reset and
     * hidden, and the animation stopped.
     */
    private Runnable showRetryButton = new Runnable() {
        public void run() {
            Toast.makeText(DoneActivity.this,
                    getString(R.string.error_short) + " BMP load",
                    Toast.LENGTH_SHORT).show();
            getSupportActionBar().setTitle(R.string.error_short);
            getRetryButton().setVisibility(View.VISIBLE);
            getCancelButton().setVisibility(View.VISIBLE);
            getProgressBar().setProgress(0);
            getProgressBar().setVisibility(View.GONE);
            clearAnimation();
        }
    };

    private Runnable imageNotFoundRes = new Runnable() {
        public void run() {
            Toast.makeText(DoneActivity.this, getString(R.string.error_short),
                    Toast.LENGTH_SHORT).show();
            // This already runs on the UI thread, so runOnUiThread executes showRetryButton
            // immediately, after the toast has been queued.
            runOnUiThread(showRetryButton);
        }
    };

    private Runnable errorRes = new Runnable() {
        public void run() {
            Toast.makeText(DoneActivity.this, getString(R.string.error_short),
                    Toast.LENGTH_SHORT).show();
            runOnUiThread(showRetryButton);
        }
    };

    /**
     * Used when the request fails for any reason other than an unknown host.
     */
    private Runnable timeoutRes = new Runnable() {
        public void run() {
            Toast.makeText(
                    DoneActivity.this,
                    getString(R.string.error_short) + " "
                            + getString(R.string.timeout), Toast.LENGTH_SHORT)
                    .show();
            runOnUiThread(showRetryButton);
        }
    };

    /**
     * Used when the server host cannot be resolved.
     */
    private Runnable noInternetRes = new Runnable() {
        public void run() {
            Toast.makeText(DoneActivity.this,
                    getString(R.string.error_internet), Toast.LENGTH_SHORT)
                    .show();
            runOnUiThread(showRetryButton);
        }
    };

    /**
     * Runs on the UI thread from onPostExecute. The title and animation always change, but the
     * image is shown only when the bitmap is valid and has not been shown yet.
     */
    private Runnable returnRes = new Runnable() {
        public void run() {
            getSupportActionBar().setTitle(getString(R.string.nice_work));
            clearAnimation();

            if (bmp != null) {
                if (BitmapUtils.isBitmapValid(bmp) && !done) {
                    TouchImageView tv = getTouchImage();
                    tv.setImageBitmap(bmp);
                    tv.setVisibility(View.VISIBLE);
                    done = true;
                    showImageMenuItems();
                }
            }
        }
    };

    /**
     * Clear the animation being shown to describe the state of the processing
     */
    protected abstract void clearAnimation();

    /**
     * Start an animation to describe the state of the processing
     */
    protected abstract void startAnimation();

    /**
     * Get the "retry" button of this activity
     */
    public abstract TextView getRetryButton();

    /**
     * Get the "cancel" button of this activity
     */
    public abstract TextView getCancelButton();

    /**
     * Get the "progress bar" of this activity
     */
    public abstract ProgressBar getProgressBar();

    /**
     * Get the "touch image view" of this activity
     */
    public abstract TouchImageView getTouchImage();

    /**
     * Whether this is the full version (no ads)
     */
    public abstract boolean isFull();

    /**
     * Set the ids for the ads
     */
    public abstract void setAdsIds();

    /**
     * Filled by setAdsIds; the key field is passed to the store-specific ad registration in
     * onCreate.
     */
    protected String AD_ID_GOOGLE = "";
    protected String AD_ID_AMAZON = "";
    protected String AMAZON_KEY = "";
    protected String AD_ID_INTERSTITIAL_GOOGLE = "";

    /**
     * Show ads
     */
    public abstract void showAd();

    /**
     * Remove ads
     */
    public abstract void removeAd();
}
