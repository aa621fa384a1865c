package com.obvotra.components.activities;

import static com.obvotra.components.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.images.TouchImageView;
import com.obvotra.components.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The caller's result screens. */
@RunWith(RobolectricTestRunner.class)
public class DoneTest {

    /** Where nothing answers, as with the network down. */
    static final String UNREACHABLE = "http://127.0.0.1:1/main/upload";

    static <V extends View> V add(Activity a, V v) {
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(v);
        return v;
    }

    public static class Photo extends DoneActivity {
        TextView retry, cancel;
        ProgressBar bar;
        TouchImageView image;
        int uploads, animations, menus;
        String server = UNREACHABLE;

        @Override
        public void onCreate(Bundle b) {
            setAppname("Caller");
            uploadPhoto = () -> {
                uploads++;
                post(server, Arrays.asList(new BasicNameValuePair("image", new File(getCacheDir(), "photo.jpg").getPath()),
                        new BasicNameValuePair("title", "Trip")));
            };
            super.onCreate(b);
        }

        /** The server answers "<root>&<name>&<prefix>" in Content-Type; the result is <root>tmp/0_<prefix>_0.jpg. */
        protected String getImageURL(HttpResponse r) {
            String v = r.getFirstHeader("Content-Type").getValue();
            return v.substring(0, v.indexOf('&')) + "tmp/0_" + v.substring(v.lastIndexOf('&') + 1) + "_0.jpg";
        }

        protected void showImageMenuItems() { menus++; }
        protected void clearAnimation() { animations--; }
        protected void startAnimation() { animations++; }
        public TextView getRetryButton() { return retry != null ? retry : (retry = add(this, new Button(this))); }
        public TextView getCancelButton() { return cancel != null ? cancel : (cancel = add(this, new Button(this))); }
        public ProgressBar getProgressBar() { return bar != null ? bar : (bar = add(this, new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal))); }
        public TouchImageView getTouchImage() { return image != null ? image : (image = add(this, new TouchImageView(this, null))); }
        public boolean isFull() { return true; }
        public void setAdsIds() { }
        public void showAd() { }
        public void removeAd() { }
    }

    public static class Video extends DoneVideoActivity {
        TextView retry, cancel;
        ProgressBar bar;

        @Override
        public void onCreate(Bundle b) {
            setAppname("Caller");
            uploadPhoto = () -> post(UNREACHABLE, Arrays.asList(new BasicNameValuePair("effid", "12")));
            super.onCreate(b);
        }

        protected String getVideoURL(HttpResponse r) { return r.getFirstHeader("Content-Type").getValue(); }
        protected void checkVideoStatus(String url) { }
        protected void showImageMenuItems() { }
        protected void clearAnimation() { }
        protected void startAnimation() { }
        public TextView getRetryButton() { return retry != null ? retry : (retry = add(this, new Button(this))); }
        public TextView getCancelButton() { return cancel != null ? cancel : (cancel = add(this, new Button(this))); }
        public ProgressBar getProgressBar() { return bar != null ? bar : (bar = add(this, new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal))); }
        public boolean isFull() { return true; }
        public void setAdsIds() { }
        public void showAd() { }
        public void removeAd() { }
    }

    @Test
    public void failedUploadOffersRetryWhichUploadsAndShowsTheResult() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg"))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Photo p = Robolectric.buildActivity(Photo.class).setup().get();
        until(() -> p.retry.getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.showedToast("Error Timeout"));
        assertEquals("Error", p.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, p.bar.getVisibility());
        assertEquals(0, p.animations);
        p.cancel.performClick();
        assertTrue(p.isFinishing());

        // the network is back: Retry uploads again, the result comes down with progress and is shown
        Photo q = Robolectric.buildActivity(Photo.class).setup().get();
        until(() -> q.retry.getVisibility() == View.VISIBLE);
        q.server = Constants.ServerPage + "/main/upload";
        q.retry.performClick();
        assertEquals(View.GONE, q.cancel.getVisibility());
        assertEquals(q.getString(R.string.processing), q.getSupportActionBar().getTitle().toString());
        until(() -> q.menus == 1);
        assertEquals(2, q.uploads);
        assertEquals(0, q.animations);
        assertEquals(q.getString(R.string.nice_work), q.getSupportActionBar().getTitle().toString());
        assertEquals(q.bar.getMax(), q.bar.getProgress());
        assertEquals(View.GONE, q.bar.getVisibility());
        Bitmap shown = ((BitmapDrawable) q.image.getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        assertEquals(48, BitmapFactory.decodeFile(q.getImagePath()).getHeight());
    }

    @Test
    public void failedVideoUploadCoversThePlayerAndOffersRetry() throws Exception {
        Video v = Robolectric.buildActivity(Video.class).setup().get();
        until(() -> v.retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, v.findViewById(R.id.video_curtain).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.wait_frame).getVisibility());
        assertEquals(25, v.bar.getMax());
        assertEquals(View.GONE, v.bar.getVisibility());
        assertFalse(v.isFinishing());
        v.cancel.performClick();
        assertTrue(v.isFinishing());
    }
}
