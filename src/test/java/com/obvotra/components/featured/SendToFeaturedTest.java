/*
 * Shares the current canvas to the featured page and follows the upload through to the form's
 * redirect. The adjust screen's menu item saves the canvas and starts the featured screen with the
 * saved file's path in selected_work. The featured screen uploads it and loads the server's form
 * in a WebView. The test reads the uploaded file back from the server's folder, fetches the form
 * and posts it, then hands the redirect location to the WebView client, which must take it and
 * close the screen. A second run with an empty file expects an error toast and the screen closing.
 */
package com.obvotra.components.featured;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.webkit.WebView;

import com.lanritro.Adjust;
import com.obvotra.components.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import com.obvotra.components.Wait;

@RunWith(RobolectricTestRunner.class)
public class SendToFeaturedTest {

    @Test
    public void shareToFeaturedUploadsTheSavedCanvasAndTheFormsRedirectCloses() throws Exception {
        // Idling lets the adjust screen finish starting before its menu item is clicked.
        Adjust adjust = Robolectric.buildActivity(Adjust.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(adjust).clickMenuItem(com.lanritro.R.id.share_to_featured);
        Intent next = shadowOf(adjust).getNextStartedActivity();
        File saved = new File(next.getStringExtra("selected_work"));
        // A non-empty file shows the canvas was really saved before the featured screen starts.
        assertTrue(saved.length() > 0);

        // The screen is built from the same intent the adjust screen started, so it gets the saved
        // path.
        SendToFeatured send = Robolectric.buildActivity(SendToFeatured.class, next).setup().get();
        WebView web = (WebView) send.findViewById(R.id.sendtofeatured_webview);
        // The form loads only after the upload completes, so the test polls the WebView for its
        // last loaded address.
        Wait.until(() -> shadowOf(web).getLastLoadedUrl() != null);
        String form = shadowOf(web).getLastLoadedUrl();
        assertTrue(form, form.startsWith("http://assets.creations-app.example/creations/new?url="));
        assertTrue(form, form.contains("&app=lanritro&lang=en&platform=android&redirect_to=moonlighting://success"));

        // the server keeps the upload where the url the form names points
        String image = form.substring(form.indexOf("url=") + 4, form.indexOf("&app="));
        // The uploaded file's name is the last path segment of the url parameter, and the server
        // keeps it under that name in its tmp folder.
        String name = image.substring(image.lastIndexOf('/') + 1);
        Bitmap up = BitmapFactory.decodeFile("target/stubserver/tmp/" + name);
        Bitmap canvas = BitmapFactory.decodeFile(saved.getPath());
        // The upload must keep the saved canvas's width and height.
        assertEquals(canvas.getWidth(), up.getWidth());
        assertEquals(canvas.getHeight(), up.getHeight());

        // the person fills the form in and sends it; the server redirects to the app's success url
        String page = new Scanner(new URL(form).openStream()).useDelimiter("\\A").next();
        // The form page must show the uploaded image by the same address.
        assertTrue(page.contains("<img src=\"" + image + "\""));
        // The form's create request carries the image address, a title, an author and the success
        // address to redirect to.
        HttpURLConnection post = (HttpURLConnection) new URL("http://assets.creations-app.example/creations/create?url="
                + URLEncoder.encode(image, "UTF-8") + "&title=Sunny&author=Me&redirect_to=moonlighting://success").openConnection();
        // Redirects are not followed so the Location header can be read from the response itself.
        post.setInstanceFollowRedirects(false);
        String location = post.getHeaderField("Location");
        // The client returns true for the success address, taking over the load, and the screen
        // finishes.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location));
        assertTrue(send.isFinishing());

        // a work the server cannot take: the spinner goes, the person is told and the screen closes
        File notAPhoto = File.createTempFile("work", ".jpg");
        // The copied intent keeps every other extra and swaps only the work for an empty file.
        SendToFeatured failed = Robolectric.buildActivity(SendToFeatured.class, new Intent(next).putExtra("selected_work", notAPhoto.getPath())).setup().get();
        // The failed upload finishes the screen, and the last toast carries the short error text.
        Wait.until(failed::isFinishing);
        assertEquals(failed.getString(R.string.error_short), ShadowToast.getTextOfLatestToast());
    }
}
