/*
 * Tests cutting out part of a layer in FingerPaint. A shared 400 x 300 photo becomes Adjust's
 * layer, and the cutout button starts FingerPaint for a result. On FingerPaint's drawing view,
 * strokes are painted, reset, painted again and partly erased, with the menu items switching
 * modes. Go must return a PNG covering just the kept stroke's box, opaque where painted and
 * transparent elsewhere, and Adjust then shows it as its only, selected layer.
 */
package com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.obvotra.components.images.TouchImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CutOutTest {

    /**
     * Menu item ids, counted up from Menu.FIRST, that clickMenuItem sends to FingerPaint.
     */
    static final int PAINT = Menu.FIRST, ERASE = Menu.FIRST + 1, RESET = Menu.FIRST + 2, GO = Menu.FIRST + 3;
    /**
     * The drawing view that receives the synthetic strokes.
     */
    View paper;

    @Test
    public void thePaintedAreaOfTheLayerReplacesItAsAPng() throws Exception {
        File photo = Canvases.photo(new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.jpg"), 400, 300);
        Adjust adjust = Canvases.shared(photo);
        adjust.findViewById(R.id.toggle).performClick();
        adjust.findViewById(R.id.cutout).performClick();
        Intent cut = shadowOf(adjust).getNextStartedActivityForResult().intent;
        assertEquals(FingerPaint.class.getName(), cut.getComponent().getClassName());

        ActivityController<FingerPaint> painting = Robolectric.buildActivity(FingerPaint.class, cut).setup().visible();
        FingerPaint fp = painting.get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the first-time hint
        // Used below as the left, top, width and height of the shown photo, in view pixels.
        int[] image = ((TouchImageView) fp.findViewById(R.id.main_image)).getImagePosition();
        assertEquals(photo.getPath(), cut.getStringExtra("chosenPhoto"));
        paper = ((ViewGroup) fp.findViewById(R.id.get_user_fingerpaint)).getChildAt(0);
        ((SeekBar) fp.findViewById(R.id.seekBar1)).setProgress(29); // stroke width 30
        ((SeekBar) fp.findViewById(R.id.seekBarBlur)).setProgress(2);

        // A horizontal line through the vertical middle of the photo, measured from the photo's
        // left edge.
        int y = image[1] + image[3] / 2, x = image[0];
        stroke(x + image[2] - 60, y, x + image[2] - 20); // on the blue half, then Reset
        shadowOf(fp).clickMenuItem(RESET);
        shadowOf(fp).clickMenuItem(PAINT);
        stroke(x + 40, y, x + 120); // on the red half
        shadowOf(fp).clickMenuItem(ERASE);
        stroke(x + 100, y, x + 120); // its end wiped off (round ends: 85..135)
        painting.pause().resume(); // a window over it a moment: the strokes stay
        shadowOf(Looper.getMainLooper()).idle();
        painting.pause().stop().restart().start().resume(); // left and come back to
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(fp).clickMenuItem(GO);
        assertTrue(fp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fp).getResultCode());
        String area = shadowOf(fp).getResultIntent().getStringExtra("chosenPhoto");
        assertTrue(new File(area).getName().startsWith("area"));

        BitmapFactory.Options type = new BitmapFactory.Options();
        Bitmap png = BitmapFactory.decodeFile(area, type);
        assertEquals("image/png", type.outMimeType);
        // For example, if the photo is shown 200 px wide, scale is 2, so the PNG should measure
        // (80 + 60) * 2 = 280 by 2 * 30 * 2 = 120 pixels.
        float scale = 400f / image[2]; // view pixels to photo pixels
        // the box around the kept stroke: 40..120 widened by the stroke width, in photo pixels
        assertEquals((80 + 2 * 30) * scale, png.getWidth(), 4);
        assertEquals(2 * 30 * scale, png.getHeight(), 4);
        int cy = png.getHeight() / 2;
        // The box starts 30 px left of the stroke, at view x 10. So PNG x 40*scale is view x 50,
        // which is painted, and PNG x 90*scale is view x 100, inside the erased 85..135.
        assertTrue(Canvases.red(png.getPixel(Math.round(40 * scale), cy))); // painted: photo kept
        assertEquals(255, Color.alpha(png.getPixel(Math.round(40 * scale), cy)));
        assertEquals(0, Color.alpha(png.getPixel(Math.round(90 * scale), cy))); // erased
        // The corner lies outside the round-ended stroke, so it stays transparent.
        assertEquals(0, Color.alpha(png.getPixel(1, 1))); // outside the stroke
        // No blue along the middle row shows that the stroke on the blue half, cleared by Reset,
        // left nothing behind.
        for (int px = 0; px < png.getWidth(); px++)
            assertFalse(Canvases.blue(png.getPixel(px, cy)));

        shadowOf(adjust).receiveResult(cut, shadowOf(fp).getResultCode(), shadowOf(fp).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The cut-out replaces the photo layer rather than being added beside it.
        assertEquals(1, adjust.images.size());
        assertEquals(area, adjust.images.get(0).photoPath);
        assertEquals(png.getWidth(), adjust.images.get(0).bmp.getWidth());
        assertTrue(adjust.images.get(0).selected);
    }

    /** A finger drawn from (x0, y) to (x1, y). */
    void stroke(float x0, float y, float x1) {
        // The stroke is a down, eight evenly spaced moves 10 ms apart, and an up; from 40 to 120
        // the moves land at 50, 60, ... 120.
        paper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 8; i++)
            paper.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x1, y, 0));
    }
}
