package com.obvotra.components.activities.adjustScreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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

    @Test
    public void panelToggleAndZoomBarActOnTheLayer() throws Exception {
        Caller a = Robolectric.buildActivity(Caller.class).setup().get();
        View panel = a.findViewById(R.id.panel);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar_zoom);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // a photo handed back to the screen replaces the selected layer
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        a.onActivityResult(14, Activity.RESULT_OK, new Intent().putExtra("chosenPhoto", photo.getPath()));
        assertEquals(1, a.drawables.size());

        ButtonAdjust toggle = a.buttons.get(0), zoom = a.buttons.get(1);
        zoom.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.setProgress(75);
        float[] m = new float[9];
        a.drawables.get(0).matrix_img.getValues(m);
        assertEquals(1.5f, m[Matrix.MSCALE_X], 0.001f);
        zoom.performClick();
        assertEquals(View.GONE, bar.getVisibility());

        toggle.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(R.drawable.btn_hide_panel,
                shadowOf(a.findViewById(R.id.btn_toggle).getBackground()).getCreatedFromResId());
    }
}
