/*
 * Tests the effects screen ChooseEffectCat as Adjust launches it for the selected layer.
 * openEffects builds a four-quadrant PNG, adds it as a layer through the gallery path and captures
 * the fx intent. pick taps an effect by name once the grid holds five effects. One test feeds a
 * successful Invert result back to Adjust and checks that an inverted layer is added; the other
 * points the server at an unreachable host and checks that an error toast appears and the canvas
 * keeps one layer.
 */
package com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.obvotra.components.images.CustomDrawableView;
import com.obvotra.components.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.obvotra.components.Wait;

@RunWith(RobolectricTestRunner.class)
public class ChooseEffectCatTest {

    Adjust adjust;
    /**
     * The intent Adjust started for a result, kept so the effect's answer can be fed back to
     * Adjust against that same request.
     */
    Intent fx;

    @Test
    public void fxInvertsTheLayerIntoANewLayer() throws Exception {
        ChooseEffectCat choose = openEffects();
        pick(choose, "Invert");
        Wait.until(choose::isFinishing);
        ShadowActivity sc = shadowOf(choose);
        assertEquals(Activity.RESULT_OK, sc.getResultCode());
        shadowOf(adjust).receiveResult(fx, sc.getResultCode(), sc.getResultIntent());

        FrameLayout fr = canvas();
        // The source layer stays at index 0, and the effect's output is added above it.
        assertEquals(2, fr.getChildCount());
        Bitmap src = ((CustomDrawableView) fr.getChildAt(0)).bmp_scaled,
                out = ((CustomDrawableView) fr.getChildAt(1)).bmp_scaled;
        assertEquals(src.getWidth(), out.getWidth());
        // One point inside each 100 x 75 quadrant of the source, so every one of the four colours
        // is checked.
        for (int[] p : new int[][]{{20, 20}, {180, 20}, {20, 130}, {180, 130}}) {
            int s = src.getPixel(p[0], p[1]), o = out.getPixel(p[0], p[1]);
            // Each channel must be inverted to within 8; for example, a source red of 200 should
            // give about 55.
            assertEquals(255 - Color.red(s), Color.red(o), 8);
            assertEquals(255 - Color.green(s), Color.green(o), 8);
            assertEquals(255 - Color.blue(s), Color.blue(o), 8);
        }
    }

    @Test
    public void aFailedEffectShowsTheErrorAndLeavesTheCanvasAlone() throws Exception {
        ChooseEffectCat choose = openEffects();
        String server = Constants.ServerPage;
        // Restored in finally so that a failed wait does not leave the changed address in the
        // static field.
        Constants.ServerPage = "http://unreachable.example"; // not in the hosts file
        try {
            pick(choose, "Grayscale");
            // The progress dialog closing marks the end of the failed request.
            Wait.until(() -> !choose.pd.isShowing());
        } finally {
            Constants.ServerPage = server;
        }
        assertEquals(choose.getString(R.string.error_short), ShadowToast.getTextOfLatestToast());
        assertFalse(choose.isFinishing());
        choose.onBackPressed();
        // Leaving with back after the error gives a cancel with no data, which Adjust is then
        // handed.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(choose).getResultCode());
        assertNull(shadowOf(choose).getResultIntent());
        shadowOf(adjust).receiveResult(fx, Activity.RESULT_CANCELED, null);
        assertEquals(1, canvas().getChildCount());
    }

    // Add > Photo > Gallery with a four-colour picture, then fx on that layer.
    ChooseEffectCat openEffects() throws Exception {
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fx_source.png");
        Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        int[] colours = {Color.rgb(200, 40, 40), Color.rgb(30, 160, 60), Color.rgb(40, 60, 220), Color.rgb(240, 220, 90)};
        for (int y = 0; y < 150; y++)
            for (int x = 0; x < 200; x++)
                b.setPixel(x, y, colours[(x / 100) + 2 * (y / 75)]);
        try (FileOutputStream os = new FileOutputStream(pic)) {
            // PNG is lossless, so the four quadrant colours survive the round trip through the
            // file.
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }

        adjust = Robolectric.buildActivity(Adjust.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog add = Person.addDialog();
        add.getListView().performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        Intent gallery = shadowOf(adjust).getNextStartedActivityForResult().intent;
        // Answering the gallery intent with the file's Uri adds the picture as the canvas's first
        // layer.
        shadowOf(adjust).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        assertEquals(1, canvas().getChildCount());

        adjust.findViewById(R.id.fx).performClick();
        fx = shadowOf(adjust).getNextStartedActivityForResult().intent;
        assertEquals(ChooseEffectCat.class.getName(), fx.getComponent().getClassName());
        return Robolectric.buildActivity(ChooseEffectCat.class, fx).setup().get();
    }

    void pick(ChooseEffectCat choose, String name) throws Exception {
        GridView grid = (GridView) choose.findViewById(R.id.gridview);
        // Taps wait until the grid's adapter reports all five effects.
        Wait.until(() -> grid.getAdapter().getCount() == 5);
        // The position of the name in names is used as the grid position.
        int i = choose.names.indexOf(name);
        assertTrue(grid.performItemClick(null, i, i));
    }

    FrameLayout canvas() {
        return (FrameLayout) adjust.findViewById(R.id.framelayout);
    }

}
