/*
 * Decodes image files into Bitmaps at reduced sizes, corrects them for EXIF orientation and writes
 * scaled copies back to disk. The sizing methods first read only a file's bounds and turn its
 * longest side into a power-of-two sample size. They then decode through the shared BitmapHelper
 * instance, whose cache is keyed by strings built from the path and the size. Bitmaps decoded by
 * decodeFile pass through rotateBmpExif. The save methods compress the result as JPEG, or as PNG
 * for paths containing "mask", and the maximizing ones then copy the EXIF orientation tag to the
 * new file. Errors are logged and reported as null, false or an unchanged bitmap rather than
 * thrown.
 */
package com.obvotra.components.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;

import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class with utils related to image
 * */
public class ImageUtils {

    /**
     * Log tag for part of the class; several methods log under their own literal tags instead.
     */
    private static final String TAG = "ImageUtils";

    /**
     * Wraps the path in a File and decodes it with the cache key path + "?size=" + size, so
     * "/a.jpg" at 200 is cached as "/a.jpg?size=200". If the File cannot be built, as with a null
     * path, it logs and returns null.
     */
    public static Bitmap decodeFile(String path, int size){
        //decodes image and scales it to reduce memory consumption
        File pathfile = null;
        try {
            pathfile = new File(path);
        }
        catch (Exception e){
            Utils.log_e(TAG, "Error creating file for this path: "+path);
        }
        if (pathfile == null)
            return null;
        return decodeFile(pathfile, size, path+"?size="+size);
    }

    /**
     * Same as the overload above but with a caller-chosen cache key and no guard around building
     * the File.
     */
    public static Bitmap decodeFile(String path, int size, String uri_cache) {
        //decodes image and scales it to reduce memory consumption
        return decodeFile(new File(path), size, uri_cache);
    }

    /**
     * Decodes the whole file at full resolution, with no sample size, and returns null when the
     * file cannot be opened for either pass.
     */
    public static Bitmap decodeFile(File image){
        Bitmap bitmap = null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The bounds-only pass reads no pixels; here it serves only to return early when the file
        // cannot be opened.
        o.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(new FileInputStream(image),null,o);
        } catch (FileNotFoundException e) {
            Utils.log_e("imageutils", "Full PreImage file not found "+image);
            return bitmap;
        }

        try {
            o.inJustDecodeBounds = false;
            o.inPurgeable = true;
            // The absolute path is passed to BitmapHelper with the stream, and inPurgeable is set
            // on the options.
            bitmap = BitmapHelper.getInstance().decodeStream(new FileInputStream(image),image.getAbsolutePath(),o);

        } catch (FileNotFoundException e) {
            Utils.log_e("imageutils", "file not found "+image);
        }

        return bitmap;
    }


    /**
     * Uses the same "?size=" key form as decodeFile(String, int), so for an absolute path both
     * reach the same cache entry for one file and size.
     */
    public static Bitmap decodeFile(File image, int size){
        //decodes image and scales it to reduce memory consumption
        return decodeFile(image, size, image.getAbsolutePath()+"?size="+size,false);
    }

    public static Bitmap decodeFile(File image, int size, boolean force_load){
        //decodes image and scales it to reduce memory consumption
        return decodeFile(image, size, image.getAbsolutePath()+"?size="+size,force_load);
    }

    public static Bitmap decodeFile(File image, int size, String uri_cache) {
        return decodeFile(image,size,uri_cache,false);
    }

    /**
     * Main decode path: returns the bitmap cached under uri_cache, or, on a miss or when
     * force_load is true, decodes the file at the sample size from calculateInSampleSize and
     * rotates it by its EXIF tag.
     */
    public static Bitmap decodeFile(File image, int size, String uri_cache,boolean force_load) {

        Bitmap out = BitmapHelper.getInstance().getBitmap(uri_cache);

        Utils.log_i(TAG, "out " +  out+ " size " + size
                + " uricache " + uri_cache + " forceload " + force_load);
        
        // force_load decodes again even on a cache hit, and its negation is the third argument
        // passed to decodeStream below.
        if (out == null || force_load)
        {
            try {
                int scale = calculateInSampleSize(image,size);
                Utils.log_i("bmp", "superior scale " + scale);

                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                Utils.log_i("bmp", "scale " + scale);

                try {
                    out = BitmapHelper.getInstance().decodeStream(new FileInputStream(image),uri_cache, !force_load,  o2,true);

                }
                catch (FileNotFoundException e) {
                    Utils.log_e("imageutils", "Image file not found "+image);
                    return null;
                }

                // If decodeStream returned null, this call throws, the outer catch logs it and
                // null is returned; any other failure in the block returns whatever out held at
                // that moment.
                Utils.log_i("bitmap", "width "+out.getWidth()+" height "+out.getHeight());


                // The unrotated bitmap is recycled only when rotation produced a new object,
                // because when rotateBmpExif returns its input, recycling it would destroy the
                // result.
                Bitmap tmp = out;

                out = rotateBmpExif(out,image.getAbsolutePath());
                if (tmp != out)
                    tmp.recycle();
            }
            catch (Exception e)
            {
                Utils.log_e("bmp", "Error in bmp decoding");
            }
        }
        else
            Utils.log_i("bmp", "found "+uri_cache+" w "+out.getWidth()+" h "+out.getHeight());

        return out;
    }

    /**
     * Finds the smallest power of two that brings the longest side to reqSize or below. For
     * 4000x3000 and reqSize 1000: 4000 > 1000 gives 2, 2000 > 1000 gives 4, 1000 stops, so 4 and a
     * decode of about 1000x750. Returns 1 when the image already fits and 0 when the file cannot
     * be opened.
     */
    public static int calculateInSampleSize(File image, int reqSize) {
            // Raw height and width of image
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(new FileInputStream(image),null,options);
        } catch (FileNotFoundException e) {
            Utils.log_e("imageutils", "PreImage file not found "+image);
            return 0;
        }
        final int height = options.outHeight;
        final int width = options.outWidth;
        final int maxsize = Math.max(height, width);

        int inSampleSize = 1;

        if (maxsize > reqSize) {

            while ((maxsize / inSampleSize) > reqSize) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Like calculateInSampleSize, but it halves the longest side first, so it returns half that
     * method's result, never below 1, and the decode stays larger than reqSize. For 4000x3000 and
     * 1000: 2000 > 1000 gives 2, then 1000 stops, so 2 and a 2000x1500 decode.
     */
    public static int calculateMaxInSampleSize(File image, int reqSize) {
            // Raw height and width of image
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(new FileInputStream(image),null,options);
        } catch (FileNotFoundException e) {
            Utils.log_e("imageutils", "PreImage file not found "+image);
            return 0;
        }
        final int height = options.outHeight;
        final int width = options.outWidth;
        final int maxsize = Math.max(height, width);
        int inSampleSize = 1;

        if (maxsize > reqSize) {
            while (((maxsize / 2) / inSampleSize) > reqSize) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    //it resizes the selected image maximizing the size
    public static Bitmap getBitmapMaximizing(String path, int max_size) {
        // Decodes at the larger sample size from calculateMaxInSampleSize, then scales so the
        // longest side equals max_size with the aspect ratio kept. A decode already within
        // max_size is recycled and the file decoded again through BitmapHelper with no sample
        // size.
        Bitmap b = null;
        File image = new File(path);
        try {
            int scale = calculateMaxInSampleSize(image, max_size);
            Utils.log_d(TAG, "scale = "+scale+", max size = "+max_size);

            try {
                b = getBitmap(image, scale);
            } catch (OutOfMemoryError e) {
                // The retry doubles the sample size, which halves each dimension and quarters the
                // pixel count; a second OutOfMemoryError is not caught here.
                b = getBitmap(image, scale*2);
                Utils.log_e(TAG, "OUT OF MEMORY b = "+b);
            }
            // A missing or unreadable photo gives no bitmap to scale.
            if (b == null)
                return null;

            int w = b.getWidth();
            int h = b.getHeight();

            if ((Math.max(h, w)) > max_size) {
                Utils.log_d(TAG, "scale operation dimensions - width: " + w + ", height: "+ h);
                int nh;
                int nw;
                // The longer side is pinned to max_size and the other scaled by integer math:
                // 2000x1500 with max_size 1000 gives nw 1000 and nh 1500*1000/2000 = 750. Square
                // images also take this branch.
                if (w >= h) {
                    nw = max_size;
                    nh = h*nw/w;
                } else {
                    nh = max_size;
                    nw = w*nh/h;
                }
                Utils.log_d(TAG, "bitmap size - x: " + nw + ", y: "+ nh);

                // The sampled bitmap is recycled once the scaled copy exists, so only scaledBitmap
                // may be drawn afterwards.
                Bitmap scaledBitmap = BitmapHelper.getInstance().createScaledBitmap(b, nw, nh, true);
                b.recycle();
                System.gc();

                Utils.log_d(TAG, "bitmap size resized - width: " + b.getWidth() + ", height: "+ b.getHeight());
                b = scaledBitmap;
            } else {
                b.recycle();

                Utils.log_d(TAG, "bitmap size - width: " + b.getWidth() + ", height: "+ b.getHeight());

                // Decodes again under the key path + "size" + max_size, replacing the sampled
                // bitmap recycled just above.
                b = BitmapHelper.getInstance().decodeStream(new FileInputStream(image), path + "size" + max_size);
            }
            return b;
        } catch (IOException e) {
            Utils.log_e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Decodes with the given sample size and caches under image + "scale" + scale, so "/a.jpg" at
     * 4 becomes "/a.jpgscale4". Returns null when the file cannot be opened; OutOfMemoryError
     * propagates to the callers, which retry at double scale.
     */
    private static Bitmap getBitmap(File image, int scale) {
        Bitmap b = null;

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = scale;
        o.inPurgeable = true;
        o.inInputShareable = true;

        try {
            b = BitmapHelper.getInstance().decodeStream(new FileInputStream(image), image + "scale" + scale, o);
        } catch (FileNotFoundException e) {
            Utils.log_e("imageutils", "error getting bitmap "+image+" id "+image+"scale" + scale);
            Utils.log_printStackTrace(e);
        }

        return b;

    }

    /**
     * Decodes a Bitmap from an input stream and saves it to disk
     * */
    public static boolean saveBitmapFromInputStream(InputStream is, String content_url,
                                                    String filepath) {
        // Creates the target file, decodes the stream and writes it as JPEG at quality 100,
        // returning true once something was written. A missing parent directory makes file
        // creation or opening throw, which returns false.
        Bitmap bmp = null;
        try {
            File target = new File(filepath);
            target.createNewFile();
            FileOutputStream out = new FileOutputStream(filepath);

            try {
                // content_url is handed to BitmapHelper with the stream and also appears in the
                // success log.
                bmp = BitmapHelper.getInstance().decodeStream(is,content_url,true,null,true);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            catch (Exception e){
                // On failure the same bitmap is written again at quality 90. A stream that gave
                // no bitmap has nothing to write.
                if (bmp == null) {
                    out.close();
                    return false;
                }
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }

            out.close();
            Utils.log_i("saveFromIs", "Saved " + content_url + " to " + filepath);
            return true;

        } catch (FileNotFoundException e) {
            Utils.log_e("saveFromIs", "File not found " + filepath);
            Utils.log_printStackTrace(e);
            return false;

        } catch (IOException e) {
            Utils.log_e("saveFromIs", "IO problem");
            Utils.log_printStackTrace(e);
            return false;
        }
    }

    /**
     * Resizes a Bitmap to a predetermined size
     * */
    public static Bitmap resizeBmp(Bitmap bmp, int size_width, int size_height){
        // Scales to exactly the given width and height, so the aspect ratio is kept only if the
        // caller's numbers keep it; filtering is on. Returns null if scaling throws.
        Bitmap out = null;
        try{
            out = BitmapHelper.getInstance().createScaledBitmap(bmp, size_width, size_height, true);
        }
        catch (Exception e){
            Utils.log_e("bmp", "Error in bmp resizing");
        }
        return out;
    }


    /**
     * Gets the image size
     * */
    public static Point getImageSize(String image){
        // Reads only the bounds, so no pixels are decoded; x holds the stored width and y the
        // stored height, with no EXIF rotation applied. A missing file gives null.
        Point out = null;
        try{
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeStream(new FileInputStream(image),null,o);
            } catch (FileNotFoundException e) {
                Utils.log_e("imageutils", "PreImage file not found "+image);
                return null;
            }
            out = new Point(o.outWidth, o.outHeight);
        }
        catch (Exception e){
            Utils.log_e("bmp", "Error in obtaining size");
            Utils.log_printStackTrace(e);
        }
        return out;
    }

    /**
     * Returns the orientation of a file according to the Exif information
     * */
    public static int getImageExifOrientation(String image_path) {
        // Returns ORIENTATION_NORMAL for paths containing "mask" without reading them, -1 when the
        // tag is absent and ORIENTATION_UNDEFINED when the EXIF reader throws.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try{
            if (!image_path.contains("mask")){
                ExifInterface exif = new ExifInterface(image_path);

                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            }
        }
        catch (IOException e){
            Utils.log_e("exif", "Error in exif reader");
            orientation = ExifInterface.ORIENTATION_UNDEFINED;
        }
        return orientation;
    }


    /**
     * Rotates a Bitmap according to the exif information
     * */
    public static Bitmap rotateBmpExif(Bitmap bmp, String image_path){
        // A null bitmap returns null at once.
        Bitmap out = bmp;
        if (out == null)
            return null;
        try{
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // Paths containing "mask" skip EXIF reading and keep orientation NORMAL, so they come
            // back unchanged.
            if (!image_path.contains("mask")){
                ExifInterface exif = new ExifInterface(image_path);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                Utils.log_i("exif", "orientation " + orientation);
            }


            Matrix m = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                m.setRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                m.setRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                m.setRotate(270);
            }  else if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                return out;
            }

            Utils.log_i("exifrot", "rotate bmp w " + out.getWidth() +
                    " h" + out.getHeight() + " orient " + orientation);

            try{
                Bitmap tmp = out;
                out = BitmapHelper.getInstance().createBitmap(out, 0, 0, out.getWidth(),
                        out.getHeight(), m, true);
                // When createBitmap returns a new object the source is recycled, so callers must
                // use the returned bitmap and not the one they passed in.
                if (tmp != out)
                    tmp.recycle();
            }
            catch (OutOfMemoryError e){
                // On OutOfMemoryError, out still refers to the unrotated input, which is returned.
                Utils.log_e(TAG, "Sorry, exif rotation caused OutOfMem, no rotation performed");
                Utils.log_printStackTrace(e);

            }
        }
        catch (IOException e){
            Utils.log_e("exif", "Error in exif reader");
            // An unreadable EXIF block leaves the bitmap as it was, unrotated.
        }

        return out;
    }

    //decodes Bitmap and scale it to reduce memory consumption
    public static void scaleImage(String chosenPhoto, File path, String filename, int size){
        // Writes path/filename from a bitmap that decodeFile caches under chosenPhoto + "scale" +
        // size. That key differs from the "?size=" keys of the shorter overloads, so it has its
        // own cache entry.
        File file = new File(path, filename);
        Bitmap bmp = decodeFile(new File(chosenPhoto), size, chosenPhoto+"scale"+size);
        if (bmp == null){
            Utils.log_e("imageutils", "Error decoding "+chosenPhoto);
        }
        else {
            Utils.log_i("imageutils", "scaledddd " + chosenPhoto+"scale"+size +
                    " w" + bmp.getWidth() + " h" + bmp.getHeight());
            try {
                File folder = new File(path, "");
                // The folder must exist before the FileOutputStream opens, or opening throws
                // FileNotFoundException.
                folder.mkdirs();

                FileOutputStream out = new FileOutputStream(file);

                // Paths containing "mask" are saved as lossless PNG; all others as JPEG.
                if (chosenPhoto.contains("mask")) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    try {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (java.lang.IllegalStateException e) {
                        // compress throws IllegalStateException for a recycled bitmap; the retry
                        // forces a fresh decode that ignores any cache hit and writes at quality
                        // 90.
                        bmp = decodeFile(new File(chosenPhoto), size, chosenPhoto + "scale" + size, true);
                        if (bmp.isRecycled())
                            Utils.log_e("bmp", "recycleeeedddddddd");
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                }
                out.close();
            }
            catch (FileNotFoundException e) {
                Utils.log_e("scaleImg", "File not found");
            }
            catch (IOException e) {
                Utils.log_e("scaleImg", "IO problem");
            }
        }
    }


    //decodes Bitmap and scale it to reduce memory consumption
    //only for who needs to be in high resolution
    public static File scaleImageMaximaxingHD(String chosenPhoto, File path, String filename,
                                            int size){

        // Returns the source file itself when its longest side is 3000 pixels or less. Otherwise
        // it writes a copy decoded by getBitmapMaximizingHD to path/filename and returns that
        // file, or null when decoding or writing fails. size reaches only the log and the retry
        // decode.
        File file = new File(path, filename);
        // A file that cannot be opened counts as bigger, so it takes the decode branch and ends
        // with null there.
        boolean need_resize = isImageBigger(chosenPhoto, 3000);
        if (!need_resize){
            file = new File(chosenPhoto);
        } else {
            Bitmap bmp = getBitmapMaximizingHD(chosenPhoto, size);
            if (bmp == null){
                Utils.log_e("imageutils", "Error decoding " + chosenPhoto);
                file = null;
            } else {
                Utils.log_i("imageutils", "scaledddd maxim " + chosenPhoto+"scale"+size +
                        " w" + bmp.getWidth() + " h" + bmp.getHeight());
                try {
                    File folder = new File(path, "");
                    folder.mkdirs();

                    FileOutputStream out = new FileOutputStream(file);

                    if (chosenPhoto.contains("mask")) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } else {
                        try {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } catch (java.lang.IllegalStateException e) {
                            bmp = decodeFile(new File(chosenPhoto), size, chosenPhoto + "scale" + size, true);
                            if (bmp.isRecycled())
                                Utils.log_e("bmp", "recycleeeedddddddd");
                            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        }
                    }
                    out.close();
                    // Runs after out.close(), when the JPEG is complete; getBitmapMaximizingHD
                    // does not rotate, so the copied tag carries the source orientation to the
                    // copy.
                    transferExifOrientation(chosenPhoto, file.getAbsolutePath());
                }
                catch (FileNotFoundException e) {
                    file = null;
                    Utils.log_e("scaleImg", "File not found");
                }
                catch (IOException e) {
                    file = null;
                    Utils.log_e("scaleImg", "IO problem");
                }
            }
        }

        return file;
    }

    /**
     * Reads bounds only; true when the longest side exceeds reqsize, and also when the file cannot
     * be opened.
     */
    private static boolean isImageBigger(String chosenPhoto, int reqsize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(new FileInputStream(chosenPhoto),null,options);
        } catch (FileNotFoundException e) {
            Utils.log_e("imageutils", "File not found "+chosenPhoto);
            return true;
        }
        final int height = options.outHeight;
        final int width = options.outWidth;
        final int maxsize = Math.max(height, width);

        return (maxsize > reqsize);
    }

    //decodes the selected image subsampled so that it fits within 3000 pixels
    public static Bitmap getBitmapMaximizingHD(String path, int max_size) {
        // For an 8000-pixel side, the sample size goes 2 then 4, giving a 2000-pixel decode;
        // max_size only reaches the log. Other exceptions are logged and give null.
        Bitmap b = null;
        File image = new File(path);
        try {
            int scale = calculateInSampleSize(image, 3000);
            Utils.log_d(TAG, "scale = "+scale+", max size = "+max_size);

            try {
                b = getBitmap(image, scale);
            } catch (OutOfMemoryError e) {
                b = getBitmap(image, scale*2);
                Utils.log_e(TAG, "OUT OF MEMORY b = "+b);
            }

        } catch (Exception e) {
            Utils.log_e(TAG, e.getMessage(), e);
        }

        return b;
    }

    //it resizes the selected image maximizing the size and saves it
    public static void scaleImageMaximaxing(String chosenPhoto, File path, String filename,
                                            int size){
        // Follows the same write sequence as scaleImageMaximaxingHD, but always writes a copy
        // sized by getBitmapMaximizing and reports failure only in the log.
        File file = new File(path, filename);
        Bitmap bmp = getBitmapMaximizing(chosenPhoto, size);
        if (bmp == null){
            Utils.log_e("imageutils", "Error decoding "+chosenPhoto);
        }
        else {
            Utils.log_i("imageutils", "scaledddd maxim " + chosenPhoto+"scale"+size +
                    " w" + bmp.getWidth() + " h" + bmp.getHeight());
            try {
                File folder = new File(path, "");
                folder.mkdirs();

                FileOutputStream out = new FileOutputStream(file);

                if (chosenPhoto.contains("mask")) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    try {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (java.lang.IllegalStateException e) {
                        bmp = decodeFile(new File(chosenPhoto), size, chosenPhoto + "scale" + size, true);
                        if (bmp.isRecycled())
                            Utils.log_e("bmp", "recycleeeedddddddd");
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                }
                out.close();
                transferExifOrientation(chosenPhoto, file.getAbsolutePath());
            }
            catch (FileNotFoundException e) {
                Utils.log_e("scaleImg", "File not found");
            }
            catch (IOException e) {
                Utils.log_e("scaleImg", "IO problem");
            }
        }
    }

    //original file: chosen photo, new file: resized file
    private static void transferExifOrientation(String old_photo, String new_photo){
        // Copies the orientation tag as a raw string; when the source has none, saveAttributes
        // still runs on the target. Any read or write failure is only logged.
        try {
            ExifInterface oldexif = new ExifInterface(old_photo);
            String exifOrientation = oldexif.getAttribute(ExifInterface.TAG_ORIENTATION);
            ExifInterface newExif = new ExifInterface(new_photo);
            if (exifOrientation != null){
                Utils.log_i(TAG,"orientation "+exifOrientation);
                newExif.setAttribute(ExifInterface.TAG_ORIENTATION,exifOrientation);
            }
            newExif.saveAttributes();
        }
        catch (IOException e){
            Utils.log_e(TAG, "EXIF orientation failed old:"+old_photo+" new:"+new_photo);
            Utils.log_printStackTrace(e);
        }
    }


    /**
     * Checks if the device was held in wide position when taking the photo
     * */
    public static boolean isWide(String chosen_photo) {
        // Compares stored width and height, then flips the answer when EXIF says ROTATE_90 or
        // ROTATE_270, so a 4000x3000 file tagged ROTATE_90 gives false. A missing file leaves both
        // sizes at 0 and gives false.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        try {
            BitmapFactory.decodeStream(new FileInputStream(new File(chosen_photo)), null, o);
        } catch (FileNotFoundException e) {
            Utils.log_e("scaleImg", "File not found");
            Utils.log_printStackTrace(e);
        }

        ExifInterface exifReader = null;
        try{
            exifReader = new ExifInterface(chosen_photo);
        }
        catch (IOException ex){
            Utils.log_e("exif", "Error in exif reader");
        }

        // -1 stands for no reader or no tag and matches neither rotation.
        int orientation = exifReader != null
                ? exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1) : -1;

        boolean wide = (o.outWidth > o.outHeight);

        if ((orientation == ExifInterface.ORIENTATION_ROTATE_90) ||
                (orientation == ExifInterface.ORIENTATION_ROTATE_270))
            wide = !wide;

        return wide;
    }
}
