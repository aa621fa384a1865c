/*
 * Opens a server page in a WebView where a user sends a creation to be featured, optionally
 * uploading a local image first. onCreate reads the intent extras and then does one of two things.
 * With upload set, it starts a background thread that posts the file as multipart, turns
 * selectedWork into the resulting image URL and then loads the page on the UI thread. Otherwise it
 * loads the page straight away with selectedWork as the url parameter. One progress dialog field
 * is shared by the upload and by the WebView client, which shows it when a page starts and
 * dismisses it when it finishes. The activity closes when the page redirects to REDIRECT_URI, when
 * a page fails or when the upload fails.
 */
package com.obvotra.components.featured;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.HttpClientBuilder;

import com.obvotra.components.R;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Utils;

import java.io.File;

public class SendToFeatured extends ActionBarActivity {

    /**
     * The Callback URL that will be called after creation successfully uploaded is done
     */
    public static final String REDIRECT_URI = "moonlighting://success";

    /**
     * parameters
     */
    private String selectedWork;
    /**
     * Passed through unchanged as the effid query parameter; it is empty when the intent has none.
     */
    private String effid;
    /**
     * When true, selectedWork is a local file path to upload; when false, it is already the value
     * sent to the page as its url parameter.
     */
    private boolean upload=false; //boolean whether to upload a picture

    /**
     * Layout for the dialogs
     */
    private WebView mWebView;
    private LinearLayout mContent;
    /**
     * A new dialog is created on each loadWebView call, so the upload dialog and the page dialog
     * are different objects held in turn by this field.
     */
    private ProgressDialog mSpinner;

    /**
     * Set by loadWebView before setUpWebView reads it to load the page.
     */
    private String mUrl;

    /**
     * Layout paramenters
     */
    static final FrameLayout.LayoutParams FILL =
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_to_featured);
        Utils.setTitleSupport(this, getString(R.string.users_creations), R.id.sendtofeatured_header);
        getSupportActionBar().hide();

        // Must run before the branch, since upload and selectedWork come from the intent.
        getIntentOptions();
        if (upload) {
            mSpinner = new ProgressDialog(this);
            mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSpinner.setMessage(getString(R.string.please_wait));
            // The dialog is shown here because the page flow only shows its own dialog from
            // onPageStarted.
            mSpinner.show();
            // The network post runs off the UI thread; postCreation hands control back through
            // runOnUiThread when it succeeds or fails.
            Thread uploadThread = new Thread(null, uploadCreation, "UploadCreationThread");
            uploadThread.start();
        }
        else {
            loadWebView();
        }
    }

    private void loadWebView() {
        mUrl=getCreationUrl(selectedWork);
        // Created but not shown here; CreationsWebViewClient shows and dismisses it as pages start
        // and finish.
        mSpinner = new ProgressDialog(this);
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(getString(R.string.loading));
        setUpWebView();
    }

    private void getIntentOptions() {
        selectedWork=getIntent().getStringExtra("selected_work");
        if (selectedWork==null) selectedWork="";
        effid=getIntent().getStringExtra("effid");
        if (effid==null) effid="";
        upload =getIntent().getBooleanExtra("upload", false);
    }

    /**
     * Each value is appended as it is, without URL encoding. If no package prefix matches,
     * getSimpleAppnameByPackage returns null and string concatenation writes the text null as the
     * app parameter.
     */
    private String getCreationUrl(String download) {
        String creation_url= "http://assets.creations-app.example/creations/new";
        creation_url = creation_url + "?url=" + download;
        creation_url = creation_url + "&app=" + getSimpleAppnameByPackage(this);
        creation_url = creation_url + "&lang=" + Utils.getLocale(this);
        creation_url = creation_url + "&platform=android";
        creation_url = creation_url + "&redirect_to=" + REDIRECT_URI;
        creation_url = creation_url + "&effid=" + effid;

        Utils.log_i("URLCREATIONS", creation_url);
        return creation_url;
    }

    private void postCreation(String post_url, String filename){

        // Both the connect timeout and the socket read timeout come to 30 * 1000 = 30000
        // milliseconds.
        int TIMEOUT_SECONDS = 30;
        int timeoutConnection = TIMEOUT_SECONDS *1000;
        int timeoutSocket = TIMEOUT_SECONDS * 1000;

        RequestConfig rc = RequestConfig.custom()
                .setConnectTimeout(timeoutConnection)
                .build();

        SocketConfig sc = SocketConfig.custom()
                .setSoTimeout(timeoutSocket)
                .build();

        //creating and setting the client
        HttpClientBuilder httpclientbuilder = HttpClientBuilder.create();
        HttpClient httpClient = httpclientbuilder.setDefaultRequestConfig(rc)
                .setDefaultSocketConfig(sc)
                .build();

        HttpPost httpPost = new HttpPost(post_url);
        httpPost.addHeader("Cache-Control", "no-cache");

        // The outer try covers building the multipart body, and the inner one covers the request
        // and reading the reply. A failure in either runs uploadFailed on the UI thread, which
        // closes the screen.
        try {
            MultipartEntityBuilder mpeb = MultipartEntityBuilder.create();
            mpeb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // Add binary part
            mpeb.addPart("image", new FileBody(new File(filename)));
            httpPost.setEntity(mpeb.build());
            try {
                Utils.log_d("Creations", "Uploading photo");
                HttpResponse response = httpClient.execute(httpPost);
                Utils.log_d("Creations", "uploaded photo");
                // On success selectedWork switches from the local file path to the uploaded image
                // URL, which loadWebView then passes to getCreationUrl.
                selectedWork=getImageURL(response);
                Utils.log_d("Creations","url download "+ selectedWork);
                // UI work goes back to the main thread: the upload dialog is dismissed, then
                // loadWebView builds the page URL and a fresh dialog.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (mSpinner.isShowing())
                            mSpinner.dismiss();
                        loadWebView();
                    }
                });
            }
            catch(Exception e) {
                Utils.log_printStackTrace(e);
                Utils.log_d("Creations","Exception in posting");
                runOnUiThread(uploadFailed);
            }
        }
        catch(Exception e) {
            Utils.log_d("post","Exception in multipart building");
            Utils.log_printStackTrace(e);
            runOnUiThread(uploadFailed);
        }
    }

    /** Nothing to show: the spinner goes, the person is told and the screen closes, as on a page error. */
    private Runnable uploadFailed = new Runnable() {
        public void run() {
            if (mSpinner.isShowing())
                mSpinner.dismiss();
            Toast.makeText(SendToFeatured.this, R.string.error_short, Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    /**
     * Takes the URL from the value of the response's Content-Type header; if there are several
     * such headers, the last one wins. A value without an &, including the empty default, makes
     * indexOf return -1 and substring throw, and postCreation's inner catch turns that into
     * uploadFailed. Example: a value R&x&P gives rooturl R and prefix P, so the result is
     * Rtmp/0_P_0.jpg.
     */
    private String getImageURL(HttpResponse response) {
        String url = "";
        Header[] h = response.getAllHeaders();
        for (int i = 0; i < h.length; i++)
            if (h[i].getName().equals("Content-Type"))
                url = h[i].getValue();
        Utils.log_i("imageurl", "response url " + url);
        // The header value has the form "<root url>&...&<prefix>"
        String rooturl = url.substring(0, url.indexOf("&"));
        String prefix = url.substring(url.lastIndexOf("&") + 1);
        String server = rooturl + "tmp/";
        String image_name = "0_" + prefix + "_0.jpg";
        return server + image_name;
    }

    Runnable uploadCreation = new Runnable() {
        @Override
        public void run() {
            try {
                // Posts the file at selectedWork to the upload path under Constants.ServerPage.
                // postCreation catches its own failures, so this catch only logs anything that
                // escapes it.
                postCreation(Constants.ServerPage + "/main/upload", selectedWork);
            }
            catch(Exception e) {
                Utils.log_d("Creations", "Error creating image to post");
                Utils.log_printStackTrace(e);
            }
        }
    };

    /**
     * Maps the application package name to the short app key used in the page URL. Prefixes are
     * checked in order, and a package that matches none of them yields null.
     */
    public String getSimpleAppnameByPackage(Context c){
        String package_name=c.getApplicationContext()
                .getPackageName();
        String appname=null;
        if (package_name
                .startsWith("com.photomontager")) {
            appname="photomontager";
        }
        else if (package_name
                .startsWith("com.photofacer")) {
            appname="photofacer";
        }
        else if (package_name
                .startsWith("com.superphoto")) {
            appname="superphoto";
        }
        else if (package_name
                .startsWith("com.lanritro")) {
            appname="lanritro";
        }
        else if (package_name
                .startsWith("com.obvotra.pixanimator")) {
            appname="pixanimator";
        }
        else if (package_name
                .startsWith("com.superbanner")) {
            appname="superbanner";
        }
        return appname;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        try {
            // Any exception while setting up the view is only logged, and the activity stays open.
            mWebView = (WebView) findViewById(R.id.sendtofeatured_webview);
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setWebViewClient(new CreationsWebViewClient());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl(mUrl);
            mWebView.setLayoutParams(FILL);
        }
        catch(NullPointerException e){
            Utils.log_e("Webview", "Null Pointer in webview creation");
            Utils.log_printStackTrace(e);
        }
        catch(Exception e){
            Utils.log_e("Webview", "Exception in webview creation");
            Utils.log_printStackTrace(e);
        }
    }

    /**
     * Routes page navigation: the redirect URI closes the activity, mailto links go to a mail
     * chooser and other URLs load in the WebView. Page start and finish drive the shared spinner.
     */
    private class CreationsWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Utils.log_d("WebView", "Redirect URL: " + url);
            // Look for our redirection
            if(url.startsWith(REDIRECT_URI)) {
                // Closing here means the custom scheme is never loaded; returning true stops the
                // WebView from trying to load it.
                finish();
                return true;
            }

            else if (url.startsWith("mailto:")){
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                // Everything after the first colon becomes the recipient, so mailto:X sends to X;
                // any query part after the address stays in that string.
                String email = url.substring(url.indexOf(':')+1);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{email});

                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
                return true;
            }
            // Returning false lets the WebView load every other URL itself.
            return false;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Any page error closes the activity without a message, unlike the toast shown by
            // uploadFailed.
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Handle the error
            finish();
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Utils.log_d("WebView", "Webview loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            try {
                // A failure to show or dismiss the dialog is only logged, so page loading goes on.
                mSpinner.show();
            }
            catch (Exception e){
                Utils.log_e("WebView", "Problem showing spinner");
            }
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                mSpinner.dismiss();
            }
            catch (Exception e){
                Utils.log_e("WebView","Problem dismissing spinner");
            }
        }
    }

}
