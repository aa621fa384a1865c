// Stand-in for the old Facebook Android SDK (com.facebook.android.AsyncFacebookRunner): Graph API
// GET requests on a background thread, over HTTP to https://graph.facebook.com/ like the real one.
package com.facebook.android;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncFacebookRunner {

    private static final String GRAPH_BASE_URL = "https://graph.facebook.com/";

    private final Facebook fb;

    public AsyncFacebookRunner(Facebook fb) {
        this.fb = fb;
    }

    public interface RequestListener {
        void onComplete(String response, Object state);
        void onIOException(IOException e, Object state);
        void onFileNotFoundException(FileNotFoundException e, Object state);
        void onMalformedURLException(MalformedURLException e, Object state);
        void onFacebookError(FacebookError e, Object state);
    }

    /** The reply body, an error reply included, goes to onComplete; callers parse it with Util. */
    public void request(final String graphPath, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                String url = GRAPH_BASE_URL + graphPath;
                if (fb.isSessionValid()) {
                    url += (url.contains("?") ? "&" : "?") + "access_token=" + fb.getAccessToken();
                }
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    String response;
                    try {
                        response = read(conn.getInputStream());
                    } catch (FileNotFoundException e) {
                        response = read(conn.getErrorStream());
                    }
                    listener.onComplete(response, null);
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, null);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, null);
                } catch (IOException e) {
                    listener.onIOException(e, null);
                }
            }
        }.start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
