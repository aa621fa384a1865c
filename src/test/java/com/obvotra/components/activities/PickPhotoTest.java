/*
 * Tests the photo pickers a caller builds: PickPhotoActivity, subclassed as Picker with a fixed
 * next screen, and PickPhotoDialogAbs, opened from Owner, which forwards its activity results to
 * the dialog. The first test picks from the gallery and checks that the photo and effect go on to
 * the next screen. It then takes a camera shot with from 12 and checks that the photo returns as
 * the picker's result. The second test covers the dialog's effect name, the preview after a
 * Facebook pick and after a camera shot, and the effect thumbnail. photo() writes JPEG files of a
 * given size, and width() measures what a view shows.
 */
package com.obvotra.components.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.PickPhotoDialogAbs;
import com.obvotra.components.facebook.Fb;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import com.obvotra.components.Wait;

@RunWith(RobolectricTestRunner.class)
public class PickPhotoTest {

    /** The caller's picker: the photo goes on to the caller's next screen. */
    public static class Picker extends PickPhotoActivity {
        @Override
        public void setNext_activity(Class<?> c) {
            // The class is stored as given, so the picker's next screen is a plain Activity that
            // the test can recognise by name.
            next_activity = c;
        }

        @Override
        public void onCreate(android.os.Bundle b) {
            // The next screen is set before super.onCreate, so it is already in place while the
            // base class creates the screen.
            setNext_activity(Activity.class);
            super.onCreate(b);
        }
    }

    /** The caller's dialog and the screen that owns it and hands it its results. */
    public static class Owner extends Activity {
        /**
         * cleared gains an "x" on every clearMask call, so its length counts the calls.
         */
        String newImage, cleared = "";
        PickPhotoDialogAbs d;

        @Override
        protected void onActivityResult(int request, int result, Intent data) {
            // The dialog receives no results of its own; the owner passes every result to it.
            d.handleActivityResult(request, result, data);
        }

        PickPhotoDialogAbs open(String thumb) {
            // The anonymous subclass answers each abstract hook as simply as possible: the
            // thumbnail url is the given path, and the new image and mask clears are recorded for
            // the test.
            d = new PickPhotoDialogAbs(this, "301", "Grayscale", "Greys the photo", "") {
                public String getThumbUrl(String id) { return thumb; }
                public void setNewImageInfo(String url) { newImage = url; }
                public void handleSpecificRequestCode(int a, int b, Intent c) { }
                public void updateDialogSpecific() { }
                public void setSpecificButtons() { }
                public void clearMask() { cleared += "x"; }
                public void clearAndDeleteMask(String path) { }
                public String loadMask() { return null; }
                public int getMaskIndex() { return -1; }
            };
            d.show();
            return d;
        }
    }

    static File photo(File f, int w, int h) throws Exception {
        // The parent folders are created first, because the camera's output location may not exist
        // yet.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    static int width(ImageView v) {
        // Returns 0 while no drawable is set, so a wait can poll a view whose image has not loaded
        // yet.
        return v.getDrawable() == null ? 0 : ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void pickerPassesThePhotoOnOrBackToTheCaller() throws Exception {
        File gallery = photo(File.createTempFile("gallery", ".jpg"), 64, 48);
        // from 1 sends the picked photo on to the next screen, and chosenEffect must travel with
        // it unchanged.
        Intent start = new Intent().putExtra("from", 1).putExtra("chosenEffect", "301");
        Picker p = Robolectric.buildActivity(Picker.class, start).setup().get();
        // turned on its side, for a caller that takes the turn itself: the new layout's buttons work
        shadowOf(p.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The configuration change is delivered by hand, so the same instance stays in place and
        // must rebind its buttons to the new layout.
        p.onConfigurationChanged(p.getResources().getConfiguration());
        p.findViewById(R.id.gallery).performClick();
        ShadowActivity.IntentForResult pickIntent = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pickIntent.intent.getAction());
        // The gallery answers with a file uri, and the picker must turn it into the plain path it
        // sends in chosenPhoto.
        shadowOf(p).receiveResult(pickIntent.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(gallery.getPath(), next.getStringExtra("chosenPhoto"));
        assertEquals("301", next.getStringExtra("chosenEffect"));

        // from 12: the photo is the caller's result, here a camera shot (the camera is the host's part)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // With the camera feature reported, the camera button shows; index 3 must come back
        // unchanged in the result.
        Picker q = Robolectric.buildActivity(Picker.class, new Intent().putExtra("from", 12).putExtra("index", 3)).setup().get();
        assertEquals(View.VISIBLE, q.findViewById(R.id.camera).getVisibility());
        q.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(q).getNextStartedActivityForResult();
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's result data is null because the shot goes to EXTRA_OUTPUT, so the picker
        // must take the path from that uri.
        shadowOf(q).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertTrue(q.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
        assertEquals(Utils.getPath(q, output), shadowOf(q).getResultIntent().getStringExtra("chosenPhoto"));
        assertEquals(3, shadowOf(q).getResultIntent().getIntExtra("index", 0));
    }

    @Test
    public void dialogShowsTheEffectAndPreviewsThePickedPhoto() throws Exception {
        Owner o = Robolectric.buildActivity(Owner.class).setup().get();
        File thumb = photo(File.createTempFile("thumb", ".jpg"), 20, 20);
        // The thumbnail url is the local file's path, which the effect thumb later loads.
        PickPhotoDialogAbs d = o.open(thumb.getPath());
        assertTrue(d.isShowing());
        assertEquals("Grayscale", ((TextView) d.findViewById(R.id.effect_name)).getText().toString());
        // Before any pick, the source buttons are shown and the preview panel is hidden.
        assertEquals(View.VISIBLE, d.findViewById(R.id.buttons_layout).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.preview_panel).getVisibility());

        // Facebook hands back a path
        File fb = photo(File.createTempFile("facebook", ".jpg"), 1000, 600);
        d.findViewById(R.id.facebook).performClick();
        ShadowActivity.IntentForResult fbIntent = shadowOf(o).getNextStartedActivityForResult();
        assertEquals(Fb.class.getName(), fbIntent.intent.getComponent().getClassName());
        // Facebook returns a path in chosenPhoto; the dialog takes it as the new image, clears the
        // mask once and opens the preview.
        shadowOf(o).receiveResult(fbIntent.intent, Activity.RESULT_OK, new Intent().putExtra("chosenPhoto", fb.getPath()));
        assertEquals(fb.getPath(), o.newImage);
        assertEquals("x", o.cleared);
        assertEquals(View.VISIBLE, d.findViewById(R.id.preview_panel).getVisibility());
        ImageView preview = (ImageView) d.findViewById(R.id.preview_photo);
        // The 1000 by 600 photo is previewed at width 500, while the 300 wide shot below keeps its
        // width of 300.
        assertEquals(500, width(preview));

        // tapping the preview brings the sources back; the camera writes to the fixed photo file
        d.findViewById(R.id.preview_box).performClick();
        // Tapping the preview box shows the source buttons again, so another source can be chosen.
        assertEquals(View.VISIBLE, d.findViewById(R.id.buttons_layout).getVisibility());
        d.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(o).getNextStartedActivityForResult();
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the shot itself to the output path before delivering the result, since
        // the camera would have written it there.
        photo(new File(output.getPath()), 300, 200);
        shadowOf(o).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(output.getPath(), o.newImage);
        assertEquals(300, width(preview));

        // the effect's thumbnail arrives from its url
        ImageView thumbView = (ImageView) d.findViewById(R.id.effect_thumb);
        // The thumbnail loads in the background, and width 20 is the size of the test file.
        Wait.until(() -> width(thumbView) == 20);
    }
}
