/*
 * Exercises layer editing on Adjust's canvas with synthetic touches. twoLayers shares a
 * red-and-blue photo, opens the tools and duplicates the layer, so images holds the original at
 * index 0 and an offset copy at index 1. touch sends single- or multi-finger events to the canvas
 * with rising timestamps and drains the main looper after each one. The tests cover hit testing
 * and selection, drag, pinch zoom and rotation, the seven adjustment bars and how they reload per
 * layer, and flip, duplicate, reorder, delete and the tools toggle.
 */
package com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.obvotra.components.images.CustomDrawableView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayerEditTest {

    Adjust adjust;
    ViewGroup canvas;
    /**
     * Event time of the last synthetic touch, raised 20 ms per event so gestures see a clock that
     * keeps moving forward.
     */
    long time;

    Adjust twoLayers(int w, int h) throws Exception {
        File photo = Canvases.photo(new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.jpg"), w, h);
        adjust = Canvases.shared(photo);
        canvas = (ViewGroup) adjust.findViewById(R.id.framelayout);
        click(R.id.toggle);
        click(R.id.duplicate); // a copy 20 px right and down, on top
        return adjust;
    }

    @Test
    public void tapSelectsTheTopmostLayerAndDragPinchAndRotateChangeIt() throws Exception {
        twoLayers(400, 300);
        CustomDrawableView bottom = adjust.images.get(0), top = adjust.images.get(1);
        // x0 and y0 serve as the layer's centre; the edges are found by subtracting half the width
        // or height.
        int cx = bottom.x0, cy = bottom.y0, w = bottom.img_width, h = bottom.img_height;

        tap(cx, cy); // both layers lie under the finger
        assertSame(top, adjust.images.get(adjust.selected));
        // The copy starts 20 px right and down, so its left edge is at cx + 20 - w/2, 30 px right
        // of this tap, and only the bottom layer is hit.
        tap(cx - w / 2 - 10, cy - h / 2 - 10); // only the bottom one (its edge margin)
        assertSame(bottom, adjust.images.get(adjust.selected));
        assertTrue(bottom.selected && !top.selected);
        tap(3, 3); // empty canvas
        assertFalse(bottom.selected || top.selected);
        // With nothing selected, the layer tools are disabled.
        assertFalse(adjust.findViewById(R.id.zoomout).isEnabled());
        assertFalse(adjust.findViewById(R.id.delete).isEnabled());

        // drag the bottom layer 30 px right and 10 px down
        touch(MotionEvent.ACTION_DOWN, cx - w / 2 - 10, cy - h / 2 - 10);
        touch(MotionEvent.ACTION_MOVE, cx - w / 2 + 20, cy - h / 2);
        touch(MotionEvent.ACTION_UP, cx - w / 2 + 20, cy - h / 2);
        // The layer's centre moves by the same 30 and 10 px as the finger.
        assertEquals(cx + 30, bottom.x0);
        assertEquals(cy + 10, bottom.y0);
        assertTrue(adjust.findViewById(R.id.zoomout).isEnabled());

        // pinch the top layer open: span 200 -> 240 (the pinch starts) -> 300, then past the bar's end
        int x = top.x0, y = top.y0;
        touch(MotionEvent.ACTION_DOWN, x - 50, y);
        // Second finger down: pointer index 1 is shifted into the action's pointer-index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, x + 100, y);
        touch(MotionEvent.ACTION_MOVE, x - 120, y, x + 120, y);
        touch(MotionEvent.ACTION_MOVE, x - 150, y, x + 150, y);
        // Measured from the 240 span where the pinch began, 300 / 240 = 1.25, while the bar shows
        // 50 * 1.25 = 62.5, stored as the int 62.
        assertEquals(1.25f, top.sscale, 0.001); // the pinch's own factor, not the bar's 62 / 50
        assertEquals(62, ((SeekBar) adjust.findViewById(R.id.seekBar1)).getProgress());
        // Spreading the fingers to 600 gives 600 / 240 = 2.5.
        touch(MotionEvent.ACTION_MOVE, x - 300, y, x + 300, y);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 300, y, x + 300, y);
        touch(MotionEvent.ACTION_UP, x - 300, y);
        assertEquals(2.5f, top.sscale, 0.001); // past the bar's 2.0

        // a quarter turn of two fingers rotates it only while the rotation bar is open
        twist(x, y);
        assertEquals(0, top.rot);
        click(R.id.rotright);
        twist(x, y);
        assertEquals(90, top.rot);
        // The bar reads rotation + 180, so 90 + 180 = 270; the bottom layer's 0 later reads as
        // 180.
        assertEquals(270, ((SeekBar) adjust.findViewById(R.id.seekBarR)).getProgress());
    }

    @Test
    public void barsChangeTheSelectedLayerAndShowItsValuesWhenItIsSelectedAgain() throws Exception {
        twoLayers(120, 90);
        CustomDrawableView bottom = adjust.images.get(0), top = adjust.images.get(1);
        touch(MotionEvent.ACTION_DOWN, top.x0, top.y0); // drag the copy 150 px down, clear of the other
        touch(MotionEvent.ACTION_MOVE, top.x0, top.y0 + 150);
        touch(MotionEvent.ACTION_UP, top.x0, top.y0);
        // Parallel arrays: the button at index i opens bars[i], which is then set to set[i].
        int[] bars = { R.id.seekBar1, R.id.seekBarR, R.id.seekBarB, R.id.seekBarC,
                R.id.seekBarTransparency, R.id.seekBarSkewh, R.id.seekBarSkewv };
        int[] set = { 75, 270, 150, 20, 128, 110, 90 };
        int[] buttons = { R.id.zoomout, R.id.rotright, R.id.bright, R.id.contr,
                R.id.transparency, R.id.skewh, R.id.skewv };
        for (int i = 0; i < bars.length; i++) {
            click(buttons[i]);
            assertEquals(View.VISIBLE, adjust.findViewById(bars[i]).getVisibility());
            bar(bars[i]).setProgress(set[i]);
            // Index 2 is the brightness bar, checked right after it is set and before contrast
            // changes the same pixel.
            if (i == 2) { // brightness +50 lifts green and blue of the red half
                int c = ((BitmapDrawable) top.getDrawable()).getBitmap().getPixel(5, 5);
                assertTrue(Color.red(c) > 250 && Color.green(c) >= 50 && Color.blue(c) >= 50);
            }
        }
        int c = ((BitmapDrawable) top.getDrawable()).getBitmap().getPixel(5, 5);
        assertTrue(Color.red(c) < 230); // contrast 0.7 dims it
        // Green in the red half starts near 0; adding 50 gives 50, and 50 * 0.7 = 35.
        assertEquals(35, Color.green(c), 3); // brightness 50 once, then contrast 0.7 once
        // A zoom of 75 on a bar where 50 means 1.0 gives 75 / 50 = 1.5.
        assertEquals(1.5f, top.sscale, 0.001);
        assertEquals(90, top.rot);
        // The transparency progress is used directly as the image alpha.
        assertEquals(128, top.getImageAlpha());
        float[] m = new float[9];
        top.getImageMatrix().getValues(m);
        // zoom 1.5, a quarter turn, then skew (-0.1, 0.1)
        assertEquals(-1.5f, m[Matrix.MSKEW_X], 0.001);
        assertEquals(1.5f * -0.1f, m[Matrix.MSCALE_X], 0.001);
        assertEquals(-1.5f * 0.1f, m[Matrix.MSCALE_Y], 0.001);
        assertEquals(1f, bottom.sscale, 0.001); // the other layer is untouched
        assertEquals(0, bottom.rot);

        tapOn(bottom);
        assertSame(bottom, adjust.images.get(adjust.selected));
        // Selecting the bottom layer reloads its own untouched values: zoom 50, rotation 180 and
        // alpha 255.
        assertEquals(50, bar(R.id.seekBar1).getProgress());
        assertEquals(180, bar(R.id.seekBarR).getProgress());
        assertEquals(255, bar(R.id.seekBarTransparency).getProgress());
        tapOn(top);
        assertSame(top, adjust.images.get(adjust.selected));
        // Selecting the top layer again brings back all seven values set above.
        for (int i = 0; i < bars.length; i++)
            assertEquals(set[i], bar(bars[i]).getProgress());
        // Showing the values again leaves the top layer's zoom unchanged at 1.5.
        assertEquals(1.5f, top.sscale, 0.001);
    }

    @Test
    public void flipDuplicateOrderDeleteAndTheToolsToggle() throws Exception {
        twoLayers(400, 300);
        CustomDrawableView top = adjust.images.get(1);
        assertEquals(View.VISIBLE, adjust.findViewById(R.id.tools).getVisibility());
        // The copy made in twoLayers sits 20 px right of the original.
        assertEquals(adjust.images.get(0).x0 + 20, top.x0);

        click(R.id.fliph); // the blue half now shows on the left
        int left = top.x0 - top.img_width / 2, y = top.y0;
        // shot renders the layer as drawn, so pixels are read in view coordinates.
        assertTrue(Canvases.blue(shot(top).getPixel(left + 10, y)));
        assertTrue(Canvases.red(shot(top).getPixel(left + top.img_width - 10, y)));
        click(R.id.flipv);
        float[] m = new float[9];
        top.getImageMatrix().getValues(m);
        // Flipping on both axes gives a scale of -1 on each.
        assertEquals(-1f, m[Matrix.MSCALE_X], 0.001);
        assertEquals(-1f, m[Matrix.MSCALE_Y], 0.001);

        click(R.id.duplicate);
        CustomDrawableView copy = adjust.images.get(2);
        assertEquals(3, canvas.getChildCount());
        assertTrue(copy.selected && !top.selected);
        // The new copy keeps the horizontal flip and takes over the selection.
        assertEquals(-1, copy.fliph);
        click(R.id.toback);
        assertSame(copy, adjust.images.get(0));
        // Reordering keeps the images list and the canvas's child order in step.
        assertSame(copy, canvas.getChildAt(0));
        click(R.id.tofront);
        assertSame(copy, adjust.images.get(2));
        assertSame(copy, canvas.getChildAt(2));
        View delete = adjust.findViewById(R.id.delete);
        delete.setPressed(true); // the button shows it is held down
        // Pressing the delete button must reach its background drawable's state.
        assertTrue(StateSet.stateSetMatches(new int[] {android.R.attr.state_pressed}, delete.getBackground().getState()));
        click(R.id.delete);
        assertEquals(2, adjust.images.size());
        assertEquals(2, canvas.getChildCount());
        assertFalse(adjust.images.contains(copy));
        // The flip button is disabled again once the selected layer has been deleted.
        assertFalse(adjust.findViewById(R.id.fliph).isEnabled());

        click(R.id.toggle);
        assertEquals(View.GONE, adjust.findViewById(R.id.tools).getVisibility());
        click(R.id.toggle);
        assertEquals(View.VISIBLE, adjust.findViewById(R.id.tools).getVisibility());
    }

    Bitmap shot(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    SeekBar bar(int id) {
        return (SeekBar) adjust.findViewById(id);
    }

    void tapOn(CustomDrawableView layer) {
        // Mapping the bitmap's centre through the layer's image matrix gives its on-screen centre,
        // wherever the layer has been moved, scaled or turned.
        float[] centre = { layer.img_width / 2f, layer.img_height / 2f };
        layer.getImageMatrix().mapPoints(centre);
        tap((int) centre[0], (int) centre[1]);
    }

    /** Two fingers turned slowly a quarter turn (and a half degree) about (x, y), under a degree an event. */
    void twist(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x - 50, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y);
        // 100 steps of 0.905 degrees turn the fingers 90.5 degrees on a 50 px radius about (x, y),
        // each step under a degree.
        for (int i = 1; i <= 100; i++) {
            float dx = (float) (50 * Math.cos(Math.toRadians(0.905 * i))), dy = (float) (50 * Math.sin(Math.toRadians(0.905 * i)));
            touch(MotionEvent.ACTION_MOVE, x - dx, y - dy, x + dx, y + dy);
        }
        // The fingers lift at the vertical position, a quarter turn from where they went down.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 50, x, y + 50);
        touch(MotionEvent.ACTION_UP, x, y - 50);
    }

    void click(int id) {
        adjust.findViewById(id).performClick();
        // Drained so any work the click posts is done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void touch(int action, float... xy) {
        // xy holds x, y pairs, one pair per finger, and each pointer's id equals its index.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = coords[i].size = 1;
        }
        time += 20;
        // Every event uses down time 0, x and y precision 1, and no meta state, buttons, device,
        // edge flags, source or flags.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
