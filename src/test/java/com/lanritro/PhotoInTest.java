/*
 * Checks three ways a photo becomes a selected layer in Adjust: picking from a gallery, taking one
 * with the camera, and a picture shared in from another app. Gallery answers the picked content
 * Uri with a one-row cursor naming the file. pickPhoto drives the Add dialog into the photo
 * dialog. Each result goes back through receiveResult, and the main looper is idled before the
 * layers are read.
 */
package com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.obvotra.components.images.CustomDrawableView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotoInTest {

    /** The gallery app's provider: a content Uri whose DATA column names the file. */
    static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is registered; every query returns this one value.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * The projection, selection and sort arguments are ignored: the cursor always holds
         * exactly one DATA row with path.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            c.addRow(new Object[] { path });
            return c;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void galleryAndCameraPhotosBecomeSelectedLayers() throws Exception {
        Adjust adjust = Robolectric.buildActivity(Adjust.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Add > Photo > Gallery; the gallery app hands back a content Uri
        Gallery.path = Canvases.photo(new File(adjust.getFilesDir(), "pick.jpg"), 400, 300).getPath();
        // Registering under the media.test authority routes the content Uri handed back below to
        // this Gallery.
        ShadowContentResolver.registerProviderInternal("media.test", new Gallery());
        pickPhoto(adjust, R.id.gallery);
        Intent pick = shadowOf(adjust).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(adjust).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media.test/images/1")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, adjust.images.size());
        CustomDrawableView layer = adjust.images.get(0);
        assertEquals(Gallery.path, layer.photoPath);
        assertTrue(layer.selected);
        assertTrue(adjust.findViewById(R.id.cutout).isEnabled());
        // decoded to fit the canvas, centred on it, the picture kept
        assertTrue(layer.img_width <= adjust.dw && layer.img_height <= adjust.dh);
        // 4·height must equal 3·width within 4 pixels, so the 400×300 source keeps its 4:3 shape
        // after scaling; a 400×300 fit gives 1200 against 1200.
        assertEquals(4 * layer.img_height, 3 * layer.img_width, 4);
        assertEquals(adjust.dw / 2, layer.x0);
        // A red pixel near the left edge and a blue one near the right show that the picture kept
        // its left-to-right order after decoding.
        assertTrue(Canvases.red(layer.bmp_scaled.getPixel(5, 5)));
        assertTrue(Canvases.blue(layer.bmp_scaled.getPixel(layer.img_width - 5, 5)));
        // The latest dialog, the photo dialog, must have closed once the photo was chosen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Add > Photo > Camera; the camera app writes its photo where it was told
        pickPhoto(adjust, R.id.camera);
        Intent capture = shadowOf(adjust).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera intent carries the file Uri where the app expects the photo. The test writes
        // a 300×600 picture there, acting as the camera app, before reporting success.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Canvases.photo(new File(output.getPath()), 300, 600);
        // A null result intent means the camera returned nothing, so the app has to read the photo
        // from the output path it chose itself.
        shadowOf(adjust).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, adjust.images.size());
        // Adding a second layer moves the selection to it: index 1 becomes selected and the first
        // layer loses its flag.
        assertEquals(1, adjust.selected);
        assertTrue(adjust.images.get(1).selected);
        assertFalse(adjust.images.get(0).selected);
        // The 300×600 photo is 1:2, so the height must be twice the width within 4 pixels.
        assertEquals(2 * adjust.images.get(1).img_width, adjust.images.get(1).img_height, 4);
    }

    @Test
    public void aPictureSharedFromAnotherAppOpensAsALayerWithoutTheAddDialog() throws Exception {
        File photo = Canvases.photo(new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared.jpg"), 640, 480);
        Adjust adjust = Canvases.shared(photo);

        assertEquals(1, adjust.images.size());
        assertEquals(photo.getPath(), adjust.images.get(0).photoPath);
        assertTrue(adjust.images.get(0).selected);
        assertTrue(Canvases.red(adjust.images.get(0).bmp_scaled.getPixel(5, 5)));
        assertNull(Person.addDialog());
        assertTrue(adjust.findViewById(R.id.add).isEnabled());
    }

    /**
     * Presses Adjust's Add button only when no Add dialog is showing. It then chooses the dialog's
     * first item, which must open a showing SimplePickPhotoDialog, and presses the given source
     * button in it.
     */
    private void pickPhoto(Adjust adjust, int button) {
        AlertDialog add = Person.addDialog();
        if (add == null) {
            adjust.findViewById(R.id.add).performClick();
            add = Person.addDialog();
        }
        shadowOf(add).clickOnItem(0);
        Dialog photo = ShadowDialog.getLatestDialog();
        assertTrue(photo instanceof SimplePickPhotoDialog && photo.isShowing());
        photo.findViewById(button).performClick();
    }
}
