/*
 * Tests the result screens a caller builds on DoneActivity and DoneVideoActivity. The photo screen
 * uploads a cached photo, shows the result image the server returns, and offers Retry and Cancel
 * when the upload fails. The video screen uploads, checks until the video is ready, plays it,
 * saves it to the public Movies folder and shares it. The nested Photo and Video activities fill
 * in the hooks left to the caller: they build their buttons and progress bar on first use and
 * count hook calls so the tests can assert on them. A failure is produced by posting to a port
 * where nothing answers; success comes from switching to Constants.ServerPage before Retry.
 */
package com.obvotra.components.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvotra.components.R;
import com.obvotra.components.images.TouchImageView;
import com.obvotra.components.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import com.obvotra.components.Wait;

/** The caller's result screens. */
@RunWith(RobolectricTestRunner.class)
public class DoneTest {

    /** Where nothing answers, as with the network down. */
    static final String UNREACHABLE = "http://127.0.0.1:1/main/upload";

    /**
     * Attaches the view to the activity's content frame and returns it typed as given, so creating
     * and attaching can be done in one expression.
     */
    static <V extends View> V add(Activity a, V v) {
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(v);
        return v;
    }

    /** Retry and Cancel stay hidden until an upload fails. */
    static TextView hiddenButton(Activity a) {
        Button b = add(a, new Button(a));
        // Starting GONE is what the tests watch: waiting for VISIBLE is how they detect a failed
        // upload.
        b.setVisibility(View.GONE);
        return b;
    }

    public static class Photo extends DoneActivity {
        TextView retry, cancel;
        ProgressBar bar;
        TouchImageView image;
        /**
         * animations goes up on start and down on clear, so 0 means every animation that was
         * started was also cleared.
         */
        int uploads, animations, menus;
        /**
         * Posting to this address fails; a test replaces it with the reachable server before
         * pressing Retry.
         */
        String server = UNREACHABLE;

        @Override
        public void onCreate(Bundle b) {
            // Both the name and the upload action are set before super.onCreate, because the
            // upload runs during setup: the tests see Retry appear without any click.
            setAppname("Caller");
            uploadPhoto = () -> {
                uploads++;
                // The image field is the path of the photo the @Before method wrote, so every
                // upload sends the same 64 by 48 JPEG.
                post(server, Arrays.asList(new BasicNameValuePair("image", new File(getCacheDir(), "photo.jpg").getPath()),
                        new BasicNameValuePair("title", "Trip")));
            };
            super.onCreate(b);
        }

        /** The server answers "<root>&<name>&<prefix>" in Content-Type; the result is <root>tmp/0_<prefix>_0.jpg. */
        protected String getImageURL(HttpResponse r) {
            // A missing Content-Type header makes this throw, and a value with no '&' makes the
            // first substring throw; with a single '&' the same segment after it serves as the
            // prefix.
            String v = r.getFirstHeader("Content-Type").getValue();
            // under photomontager/, the marker by which Retry knows a made video to replay
            return v.substring(0, v.indexOf('&')) + "tmp/photomontager/0_" + v.substring(v.lastIndexOf('&') + 1) + "_0.jpg";
        }

        /** The caller's views exist before the upload thread asks for them. */
        @Override
        public void setContentView(int layout) {
            super.setContentView(layout);
            // super.setContentView comes first so the content frame exists for add(); each getter
            // then creates its view once, on the main thread.
            getRetryButton(); getCancelButton(); getProgressBar(); getTouchImage();
        }

        protected void showImageMenuItems() { menus++; }
        protected void clearAnimation() { animations--; }
        protected void startAnimation() { animations++; }
        /**
         * Each getter builds its view on the first call and keeps it in the field, which the tests
         * read directly.
         */
        public TextView getRetryButton() { return retry != null ? retry : (retry = hiddenButton(this)); }
        public TextView getCancelButton() { return cancel != null ? cancel : (cancel = hiddenButton(this)); }
        public ProgressBar getProgressBar() { return bar != null ? bar : (bar = add(this, new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal))); }
        public TouchImageView getTouchImage() { return image != null ? image : (image = add(this, new TouchImageView(this, null))); }
        public boolean isFull() { return true; }
        /**
         * The ad hooks do nothing, so ads play no part in these tests.
         */
        public void setAdsIds() { }
        public void showAd() { }
        public void removeAd() { }
    }

    /** The stand-in server has no video maker yet: its upload result stands for the finished video. */
    public static class Video extends DoneVideoActivity {
        TextView retry, cancel;
        ProgressBar bar;
        /**
         * checked holds the last address that passed the status check, for comparison with what
         * the player is given.
         */
        String checked, server;
        /**
         * notReady is the number of status checks that fail before the server's answer is
         * consulted.
         */
        int menus, notReady;

        @Override
        public void onCreate(Bundle b) {
            setAppname("Caller");
            // The server extra lets a test start already pointed at the reachable server; without
            // it the first upload fails.
            server = getIntent().hasExtra("server") ? getIntent().getStringExtra("server") : UNREACHABLE;
            notReady = getIntent().getIntExtra("notReady", 0);
            uploadPhoto = () -> post(server, Arrays.asList(new BasicNameValuePair("image", new File(getCacheDir(), "photo.jpg").getPath())));
            super.onCreate(b);
        }

        protected String getVideoURL(HttpResponse r) {
            String v = r.getFirstHeader("Content-Type").getValue();
            // under photomontager/, the marker by which Retry knows a made video to replay
            return v.substring(0, v.indexOf('&')) + "tmp/photomontager/0_" + v.substring(v.lastIndexOf('&') + 1) + "_0.jpg";
        }

        /** Waits until the server says the video is ready. */
        protected void checkVideoStatus(String url) throws Exception {
            // openConnection sends nothing, and the request only goes out at getResponseCode.
            // Because || short-circuits, a pending notReady throws without contacting the server.
            // With notReady 1, the first call finds 1 > 0, leaves 0 and throws; the second finds 0
            // > 0 false and checks for a 200.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (notReady-- > 0 || c.getResponseCode() != 200)
                throw new Exception("not ready");
            // Reached only when the server answered 200 and no forced failures remain.
            checked = url;
        }

        @Override
        public void setContentView(int layout) {
            super.setContentView(layout);
            getRetryButton(); getCancelButton(); getProgressBar();
        }

        protected void showImageMenuItems() { menus++; }
        /**
         * The animation hooks do nothing here; only the menu call is counted.
         */
        protected void clearAnimation() { }
        protected void startAnimation() { }
        public TextView getRetryButton() { return retry != null ? retry : (retry = hiddenButton(this)); }
        public TextView getCancelButton() { return cancel != null ? cancel : (cancel = hiddenButton(this)); }
        public ProgressBar getProgressBar() { return bar != null ? bar : (bar = add(this, new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal))); }
        public boolean isFull() { return true; }
        public void setAdsIds() { }
        public void showAd() { }
        public void removeAd() { }
    }

    /** The media store of a device the app's target SDK knows: it takes the file path of a new row. */
    public static class OldMediaStore extends ContentProvider {
        /**
         * These fields are static, so the test can read what sharing inserted even though
         * Robolectric creates the provider instance.
         */
        static ContentValues values;
        static Uri row;

        public Uri insert(Uri uri, ContentValues v) {
            values = v;
            // Appends id 1 to the table address and keeps the result, so the shared stream can be
            // compared with it.
            return row = ContentUris.withAppendedId(uri, 1);
        }

        public boolean onCreate() { return true; }
        /**
         * The remaining operations return null or 0; sharing only needs insert.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void photo() throws Exception {
        // Each test starts from a 64 by 48 JPEG at photo.jpg in the cache directory, and the shown
        // and saved results are measured against that size.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg"))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void failedUploadOffersRetryWhichUploadsAndShowsTheResult() throws Exception {
        // setup() takes the activity through create, start and resume; the upload starts there and
        // fails against the unreachable address.
        Photo p = Robolectric.buildActivity(Photo.class).setup().get();
        Wait.until(() -> p.retry.getVisibility() == View.VISIBLE);
        // The timeout toast, the Error title, the hidden bar and the balanced animation count
        // together confirm the failure path ran to its end.
        assertTrue(ShadowToast.showedToast("Error Timeout"));
        assertEquals("Error", p.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, p.bar.getVisibility());
        assertEquals(0, p.animations);
        p.cancel.performClick();
        // Cancel finishes the screen.
        assertTrue(p.isFinishing());

        // the network is back: Retry uploads again, the result comes down with progress and is shown
        Photo q = Robolectric.buildActivity(Photo.class).setup().get();
        Wait.until(() -> q.retry.getVisibility() == View.VISIBLE);
        // The address changes only after the first failure, so Retry makes the second upload, as
        // uploads == 2 confirms below.
        q.server = Constants.ServerPage + "/main/upload";
        q.retry.performClick();
        // Cancel hides and the title switches to processing as soon as Retry is clicked, before
        // the upload completes.
        assertEquals(View.GONE, q.cancel.getVisibility());
        assertEquals(q.getString(R.string.processing), q.getSupportActionBar().getTitle().toString());
        // showImageMenuItems runs when the result is shown, so menus reaching 1 marks the end of
        // the successful path.
        Wait.until(() -> q.menus == 1);
        assertEquals(2, q.uploads);
        assertEquals(0, q.animations);
        assertEquals(q.getString(R.string.nice_work), q.getSupportActionBar().getTitle().toString());
        // The finished download leaves the bar at its maximum and then hides it.
        assertEquals(q.bar.getMax(), q.bar.getProgress());
        assertEquals(View.GONE, q.bar.getVisibility());
        // The result shown and the file at getImagePath both come from the 64 by 48 photo
        // uploaded.
        Bitmap shown = ((BitmapDrawable) q.image.getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        assertEquals(48, BitmapFactory.decodeFile(q.getImagePath()).getHeight());
    }

    @Test
    public void failedVideoUploadCoversThePlayerAndOffersRetry() throws Exception {
        Video v = Robolectric.buildActivity(Video.class).setup().get();
        Wait.until(() -> v.retry.getVisibility() == View.VISIBLE);
        // The curtain covers the player while there is no video to play.
        assertEquals(View.VISIBLE, v.findViewById(R.id.video_curtain).getVisibility());
        assertEquals(View.GONE, v.bar.getVisibility());
        v.cancel.performClick();
        assertTrue(v.isFinishing());

        // the network is back: Retry uploads again and the playing video is no longer covered
        Video w = Robolectric.buildActivity(Video.class).setup().get();
        Wait.until(() -> w.retry.getVisibility() == View.VISIBLE);
        w.server = Constants.ServerPage + "/main/upload";
        w.retry.performClick();
        VideoView player = (VideoView) w.findViewById(R.id.test_video_view);
        // The prepared listener is set only once the player receives the video address, so this
        // waits for the upload and the status check.
        Wait.until(() -> shadowOf(player).getOnPreparedListener() != null);
        // Calling the listener by hand takes the place of the media framework finishing
        // preparation.
        shadowOf(player).getOnPreparedListener().onPrepared(prepared());
        assertEquals(w.getString(R.string.nice_work), w.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, w.findViewById(R.id.video_curtain).getVisibility());
        assertEquals(View.VISIBLE, player.getVisibility());

        // the video was made but not ready when asked: Retry plays it without a new upload
        Video r = Robolectric.buildActivity(Video.class, new Intent().putExtra("server", Constants.ServerPage + "/main/upload").putExtra("notReady", 1)).setup().get();
        Wait.until(() -> r.retry.getVisibility() == View.VISIBLE);
        r.retry.performClick();
        // Retry hands the player the stored video_url instead of uploading again.
        assertEquals(r.video_url, shadowOf((VideoView) r.findViewById(R.id.test_video_view)).getVideoURIString());
    }

    /** The media framework has the player ready. */
    static MediaPlayer prepared() throws Exception {
        // Registers 1000 ms of media under the data source "result" with no preparation delay, so
        // prepare() succeeds straight away.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("result"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource("result");
        mp.prepare();
        return mp;
    }

    @Test
    public void videoIsWaitedForPlayedSavedToMoviesAndShared() throws Exception {
        // With the reachable server given at start, the upload, status check and hand-off to the
        // player all run without any click.
        Video v = Robolectric.buildActivity(Video.class, new Intent().putExtra("server", Constants.ServerPage + "/main/upload")).setup().get();
        VideoView player = (VideoView) v.findViewById(R.id.test_video_view);
        Wait.until(() -> shadowOf(player).getOnPreparedListener() != null);
        // The player receives exactly the address that passed the status check.
        assertEquals(v.checked, shadowOf(player).getVideoURIString());
        assertEquals(5, v.bar.getProgress());
        MediaPlayer mp = prepared();
        shadowOf(player).getOnPreparedListener().onPrepared(mp);
        // Preparation starts playback in a loop, adds the menu once and sets the success title.
        assertTrue(mp.isPlaying() && mp.isLooping());
        assertEquals(1, v.menus);
        assertEquals(v.getString(R.string.nice_work), v.getSupportActionBar().getTitle().toString());

        String made = v.video_url;
        // Changing the /0_ marker makes the server fail to find the video, so sharing must show
        // the short error toast, hide the wait frame and start nothing.
        v.video_url = made.replace("/0_", "/gone_"); // sharing while the server has lost it: nothing is shared
        // shareVideo and downloadVideo fetch from the network, so each runs on its own thread
        // while the wait runs the main looper for their screen updates.
        new Thread(v.shareVideo).start();
        Wait.until(() -> ShadowToast.showedToast(v.getString(R.string.error_short)));
        assertEquals(View.GONE, v.findViewById(R.id.wait_frame).getVisibility());
        assertEquals(null, shadowOf(v).peekNextStartedActivity());

        v.video_url = made;
        new Thread(v.downloadVideo).start();
        Wait.until(() -> ShadowToast.showedToast(v.getString(R.string.video_saved)));
        File saved = new File(v.getVideoPath());
        // The video is saved under Lanritro in the public Movies folder, named from the app name
        // set in onCreate with an .MP4 ending; its content is the served image, so it decodes to
        // width 64.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Lanritro"), saved.getParentFile());
        assertTrue(saved.getName().startsWith("Caller_") && saved.getName().endsWith(".MP4"));
        assertEquals(64, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        // After saving, the player is switched to the local file.
        assertEquals(saved.getPath(), shadowOf(player).getVideoPath());

        // Registering the provider under the media authority gives sharing a table to insert into;
        // only then does sharing start an activity.
        Robolectric.setupContentProvider(OldMediaStore.class, "media");
        new Thread(v.shareVideo).start();
        Wait.until(() -> shadowOf(v).peekNextStartedActivity() != null);
        // The send intent comes wrapped in EXTRA_INTENT of the started intent.
        Intent share = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        // The shared stream is the row the provider returned, and that row was inserted with the
        // saved file's path in DATA.
        assertEquals(OldMediaStore.row, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(saved.getPath(), OldMediaStore.values.getAsString(MediaStore.Video.Media.DATA));
    }
}
