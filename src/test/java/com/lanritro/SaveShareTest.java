/*
 * Checks where Adjust's canvas goes. Save writes a new JPEG into the public Pictures folder each
 * time, Share sends the saved JPEG through a chooser, and Wallpaper hands the canvas to
 * WallpaperManager; the wallpaper item is hidden for one manufacturer. withPhoto sets up a shared
 * photo layer with a tool bar open and the layer selected, and isTheCanvas compares a written
 * bitmap against that state, so each test calls withPhoto first.
 */
package com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.google.ads.InterstitialAd;
import com.obvotra.components.images.CustomDrawableView;
import com.obvotra.components.utils.Ads;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SaveShareTest {

    /**
     * The system's wallpaper service, keeping a copy of what it is given as the real one does.
     * (Robolectric 4.18.1's own wallpaper shadow names an SDK 36 class and cannot load on SDK 35.)
     */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        /**
         * The last bitmap passed to setBitmap, read by the wallpaper test; being static, it
         * outlives the activity.
         */
        static Bitmap home;

        @Implementation
        protected int setBitmap(Bitmap image, Rect crop, boolean backup, int which) {
            // A copy keeps the pixels even if the app recycles or reuses its bitmap after the
            // call.
            home = image.copy(Bitmap.Config.ARGB_8888, false);
            // WallpaperManager.setBitmap returns a wallpaper id, with 0 meaning failure, so a
            // nonzero value reports success.
            return 1;
        }
    }

    Adjust adjust;

    Adjust withPhoto() throws Exception {
        adjust = Canvases.shared(Canvases.photo(new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.jpg"), 400, 300));
        // Opens the tool bar and picks brightness, so the canvas is saved while the layer's
        // selection marks are on screen.
        adjust.findViewById(R.id.toggle).performClick();
        adjust.findViewById(R.id.bright).performClick(); // a bar open and the layer selected
        return adjust;
    }

    /** The written picture is the canvas: black, the layer in its place, no selection marks. */
    void isTheCanvas(Bitmap saved) {
        View canvas = adjust.findViewById(R.id.menulayout);
        assertEquals(canvas.getWidth(), saved.getWidth());
        assertEquals(canvas.getHeight(), saved.getHeight());
        CustomDrawableView layer = adjust.images.get(0);
        // x0 and y0 are the layer's centre, so half the image size is subtracted to get its
        // top-left corner; a 300-wide layer at x0 = 240 starts at 90.
        int left = layer.x0 - layer.img_width / 2, top = layer.y0 - layer.img_height / 2;
        assertTrue(Canvases.red(saved.getPixel(left + 10, layer.y0)));
        assertTrue(Canvases.blue(saved.getPixel(left + layer.img_width - 10, layer.y0)));
        // Pixels from 20 to 2 left of the layer, and 10 above it, must stay dark (red below 40); a
        // selection frame drawn into the file would fail this.
        for (int x = left - 20; x < left - 2; x++) // where the dashed selection frame would be
            assertTrue(Color.red(saved.getPixel(x, layer.y0)) < 40);
        assertTrue(Color.red(saved.getPixel(left + 40, top - 10)) < 40);
    }

    @Test
    public void saveWritesTheCanvasAsANewJpegEachTime() throws Exception {
        withPhoto();
        // Clearing the static ad first lets the later check show that saving requested a new
        // interstitial.
        ReflectionHelpers.setStaticField(Ads.class, "mInterstitialAd", null);
        shadowOf(adjust).clickMenuItem(R.id.save);
        shadowOf(Looper.getMainLooper()).idle();

        File first = new File(adjust.path, adjust.fileName);
        assertEquals(new File(android.os.Environment.getExternalStoragePublicDirectory("Pictures"), "Lanritro"), first.getParentFile());
        BitmapFactory.Options type = new BitmapFactory.Options();
        // The Options object receives outMimeType from the decode, which confirms the format from
        // the bytes rather than from the file name.
        isTheCanvas(BitmapFactory.decodeFile(first.getPath(), type));
        assertEquals("image/jpeg", type.outMimeType);
        assertEquals(adjust.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        // The path must have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(first.getPath()));
        InterstitialAd ad = ReflectionHelpers.getStaticField(Ads.class, "mInterstitialAd");
        assertNotNull(ad); // asked for, never filled
        assertFalse(ad.isReady());
        assertEquals(View.VISIBLE, adjust.findViewById(R.id.panel).getVisibility());
        // Save leaves the panel visible and buttonB invisible.
        assertEquals(View.INVISIBLE, adjust.findViewById(R.id.buttonB).getVisibility());

        // A second save must produce a different file name, and both files remain on disk.
        shadowOf(adjust).clickMenuItem(R.id.save);
        File second = new File(adjust.path, adjust.fileName);
        assertNotEquals(first, second);
        assertTrue(first.exists() && second.exists());
    }

    @Test
    @Config(shadows = Wallpapers.class)
    public void shareOffersTheSavedJpegAndWallpaperSetsTheCanvas() throws Exception {
        withPhoto();
        shadowOf(adjust).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(adjust).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a file Uri for the file the save wrote, so their paths compare
        // directly.
        assertEquals(new File(adjust.path, adjust.fileName).getPath(), stream.getPath());
        isTheCanvas(BitmapFactory.decodeFile(stream.getPath()));

        assertTrue(menu().findItem(R.id.wallpaper).isVisible());
        shadowOf(adjust).clickMenuItem(R.id.wallpaper);
        assertEquals(adjust.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());
        isTheCanvas(Wallpapers.home);
    }

    /**
     * Builds a fresh menu through onCreateOptionsMenu, so item visibility reflects the device the
     * activity runs on.
     */
    Menu menu() {
        Menu menu = new RoboMenu(adjust);
        adjust.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void amazonDevicesGetNoWallpaperItem() throws Exception {
        // The manufacturer is set before withPhoto creates the activity, so the menu built
        // afterwards sees it.
        ShadowBuild.setManufacturer("Amazon");
        withPhoto();
        assertFalse(menu().findItem(R.id.wallpaper).isVisible());
    }
}
