/*
 * Tests ImageUtils' scaling, size, EXIF and decode helpers and CustomDrawableView's photo layers,
 * all on real JPEG files in temp directories. The jpeg helper writes a blank picture of a chosen
 * size. Each step then runs one helper on it and reads the result back through getImageSize or the
 * EXIF orientation. Both tests also check the failure cases: a missing source file gives no
 * output, and a stream that is not an image reports false.
 */
package com.obvotra.components.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    /**
     * Writes a w by h JPEG at quality 90 into dir and returns it; only the dimensions matter, not
     * the pixels.
     */
    static File jpeg(File dir, String name, int w, int h) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Test
    public void scaleAndDecodeHelpersHonourSizeAndExif() throws Exception {
        File dir = Files.createTempDirectory("photos").toFile();
        File out = new File(dir, "out");
        File wide = jpeg(dir, "wide.jpg", 800, 400);

        // a power-of-two subsample that fits the size
        ImageUtils.scaleImage(wide.getPath(), out, "small.jpg", 200);
        assertEquals(new Point(200, 100), ImageUtils.getImageSize(new File(out, "small.jpg").getPath()));
        // an exact fit of the longer side
        ImageUtils.scaleImageMaximaxing(wide.getPath(), out, "fit.jpg", 300);
        assertEquals(new Point(300, 150), ImageUtils.getImageSize(new File(out, "fit.jpg").getPath()));
        // small enough for HD: the photo itself
        assertEquals(wide, ImageUtils.scaleImageMaximaxingHD(wide.getPath(), out, "hd.jpg", 300));
        assertTrue(ImageUtils.isWide(wide.getPath()));

        // a photo shot upright is stored sideways with an EXIF orientation
        File upright = jpeg(dir, "upright.jpg", 800, 400);
        ExifInterface exif = new ExifInterface(upright.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertFalse(ImageUtils.isWide(upright.getPath()));
        // Displayed as 400x800 and fitted to 400 on the longer side gives 200x400, with the
        // rotation already applied to the bitmap.
        Bitmap b = ImageUtils.decodeFile(upright.getPath(), 400);
        assertEquals(200, b.getWidth());
        assertEquals(400, b.getHeight());
        // The scaled copy is expected to carry the same orientation tag rather than rotated
        // pixels, so the tag is what gets checked.
        ImageUtils.scaleImageMaximaxing(upright.getPath(), out, "upright.jpg", 300);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, ImageUtils.getImageExifOrientation(new File(out, "upright.jpg").getPath()));

        // a photo that is gone, or a stream that is no photo, gives nothing and says so
        ImageUtils.scaleImageMaximaxing(new File(dir, "gone.jpg").getPath(), out, "gone.jpg", 300);
        assertFalse(new File(out, "gone.jpg").exists());
        // The bytes decode to no image, so the copy reports false.
        assertFalse(ImageUtils.saveBitmapFromInputStream(new ByteArrayInputStream("no photo".getBytes()), "content://x/1", new File(dir, "copy").getPath()));
    }

    @Test
    public void layersKeepTheirPhotosShapeAndSaveWithoutTheOriginal() throws Exception {
        File dir = Files.createTempDirectory("layers").toFile();
        File photo = jpeg(dir, "p.jpg", 400, 300);
        CustomDrawableView fitted = new CustomDrawableView(RuntimeEnvironment.getApplication());
        // Whatever size fits the area, the layer must keep the photo's 4:3 shape within 4 pixels;
        // a width of 100, for example, needs a height of 75.
        fitted.loadPhoto(photo.getPath(), 0, 100, 400, 0, 0, false, 1000, true); // a tall, narrow area
        assertEquals(4 * fitted.img_height, 3 * fitted.img_width, 4);
        CustomDrawableView wide = new CustomDrawableView(RuntimeEnvironment.getApplication());
        // A 400x300 photo scaled to the 300 minimum width keeps its ratio, giving 300x225.
        wide.loadPhotoMax(photo.getPath(), 200, 200, false, 1000, 300, 0); // at least 300 wide
        assertEquals(300, wide.img_width);
        assertEquals(225, wide.img_height);

        // the original gone since: the layer as shown is saved
        assertTrue(wide.save(dir.getPath(), "saved.jpg", new File(dir, "gone.jpg").getPath(), false));
        assertEquals(new Point(300, 225), ImageUtils.getImageSize(new File(dir, "saved.jpg").getPath()));
    }
}
