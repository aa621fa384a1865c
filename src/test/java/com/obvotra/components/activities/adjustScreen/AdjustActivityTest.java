/*
 * Opens the adjust screen on a generated 200 by 100 JPEG and drives its layer controls with real
 * taps dispatched through the window. The tap helpers turn view-local points into window
 * coordinates and send a down and an up with the same timestamp, then idle the main looper so
 * posted work runs. The test checks that the photo becomes the only layer, that a photo handed
 * back replaces it, that selecting the layer enables the zoom and rotation buttons, that only one
 * slider shows at a time, and that the panel toggle hides the panel and swaps its own background.
 */
package com.obvotra.components.activities.adjustScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.obvotra.components.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdjustActivityTest {

    /** The caller's screen. */
    public static class Caller extends AdjustActivity {
    }

    /** A finger down and up at (x, y) inside v, dispatched to the window as a person taps. */
    static void tap(View v, float x, float y) {
        // Touch events go to the root view, so the view's position in the window is added to the
        // local point.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Down and up share one timestamp, so the pair reads as a tap and never as a long press.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + x, at[1] + y, 0));
        // Idling lets click handlers and any layout changes posted by the touch run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View v) {
        // Taps the centre of the view, for example (50, 20) on a 100 by 40 button.
        tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    @Test
    public void panelToggleZoomAndRotationButtonsActOnTheSelectedLayer() throws Exception {
        // A real 200 by 100 JPEG file is written so the screen decodes an actual image from the
        // path passed as the chosenPhoto extra.
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Caller a = Robolectric.buildActivity(Caller.class, new Intent().putExtra("chosenPhoto", photo.getPath())).setup().get();
        // The layer's bitmap width of 200 shows the picture arrived at its full width.
        assertEquals(200, a.drawables.get(0).bmp.getWidth()); // the photo the picker handed on is the first layer
        View panel = a.findViewById(R.id.panel), toggle = a.findViewById(R.id.btn_toggle),
                zoom = a.findViewById(R.id.btn_zoom), rot = a.findViewById(R.id.btn_rot);
        SeekBar zoomBar = (SeekBar) a.findViewById(R.id.seekbar_zoom), rotBar = (SeekBar) a.findViewById(R.id.seekbar_rot);
        // Both sliders start hidden; the zoom bar must stay INVISIBLE until its button is tapped.
        assertEquals(View.INVISIBLE, zoomBar.getVisibility());

        // a photo handed back to the screen replaces the selected layer
        a.onActivityResult(14, Activity.RESULT_OK, new Intent().putExtra("chosenPhoto", photo.getPath()));
        // The count stays at 1, so the result with request code 14 replaced the selected layer
        // instead of adding another.
        assertEquals(1, a.drawables.size());

        // a tap beside the layer leaves nothing selected and greys the layer's buttons; a tap on it selects it
        tap(a.frame_layout, a.frame_layout.getWidth() - 2, 2);
        // The tap two pixels in from the frame's top right corner is expected to miss the layer,
        // which disables zoom and rotation while the panel toggle stays usable.
        assertFalse(zoom.isEnabled() || rot.isEnabled());
        assertTrue(toggle.isEnabled());
        // Tapping at half of dw and dh is expected to land on the layer and select it again.
        tap(a.frame_layout, a.dw / 2f, a.dh / 2f);
        assertTrue(zoom.isEnabled() && rot.isEnabled());

        tap(zoom);
        assertEquals(View.VISIBLE, zoomBar.getVisibility());
        // A progress of 75 is expected to give the layer's matrix a horizontal scale of 1.5, read
        // from MSCALE_X with a tolerance of 0.001.
        zoomBar.setProgress(75);
        float[] m = new float[9];
        a.drawables.get(0).matrix_img.getValues(m);
        assertEquals(1.5f, m[Matrix.MSCALE_X], 0.001f);
        // Opening the rotation bar hides the zoom bar with GONE; a second tap on the rotation
        // button hides its own bar.
        tap(rot); // one bar at a time
        assertEquals(View.GONE, zoomBar.getVisibility());
        assertTrue(rotBar.isShown());
        tap(rot);
        assertEquals(View.GONE, rotBar.getVisibility());

        // Hiding the panel keeps the toggle itself on screen, and the toggle's background is
        // checked by the drawable resource Robolectric recorded it was created from.
        tap(toggle);
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(toggle.isShown());
        assertEquals(R.drawable.btn_show_panel, shadowOf(toggle.getBackground()).getCreatedFromResId());
        tap(toggle);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(R.drawable.btn_hide_panel, shadowOf(toggle.getBackground()).getCreatedFromResId());
    }
}
