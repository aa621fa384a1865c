/*
 * Opens the canvas screen through a view intent whose link carries a sticker id. It checks that
 * the sticker goes straight onto the canvas as the selected layer and that the add dialog never
 * appears. The expected image is fetched from the address the server record names, and the layer
 * is compared with it by width and by two sample pixels.
 */
package com.lanritro;

import static com.lanritro.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.FrameLayout;

import com.obvotra.components.images.CustomDrawableView;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.obvotra.components.Wait;

@RunWith(RobolectricTestRunner.class)
public class WebLinkTest {

    @Test
    public void aStickerLinkPutsThatStickerOnTheCanvasWithoutTheAddDialog() throws Exception {
        Adjust adjust = start(new Intent(Intent.ACTION_VIEW, Uri.parse("com.moonlighting.lanritro://effid=4711")));
        FrameLayout canvas = (FrameLayout) adjust.findViewById(R.id.framelayout);
        // The layer only appears after the background download, hence the wait before anything is
        // read.
        Wait.until(() -> canvas.getChildCount() == 1);
        assertNull(addDialog());

        CustomDrawableView layer = (CustomDrawableView) canvas.getChildAt(0);
        assertTrue(layer.selected);
        Bitmap served; // the sticker the get_sticker record names
        // The file is fetched separately here, so the comparison does not depend on how the app
        // cached or scaled it.
        try (InputStream in = new URL("http://static.example/stickers/4711.png").openStream()) { served = BitmapFactory.decodeStream(in); }
        assertEquals(served.getWidth(), layer.bmp.getWidth());
        assertEquals(served.getPixel(100, 100), layer.bmp.getPixel(100, 100));
        assertEquals(served.getPixel(2, 2), layer.bmp.getPixel(2, 2));
    }
}
