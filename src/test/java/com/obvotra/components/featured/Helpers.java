package com.obvotra.components.featured;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

class Helpers {
    /** Waits for the app's background threads: runs the main looper until the value is there. */
    static <T> T await(Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // frames lay the views out
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
        }
        fail("timed out");
        return null;
    }

    /**
     * Robolectric's native graphics look their JNI classes up on the first file decode; when that
     * first decode ran on the image loader's threads the JVM was seen to abort ("JniConstants:
     * Class not found: java/nio/LongBuffer"), so it is done once on the main thread first.
     */
    static void initNativeDecoding() throws Exception {
        File f = File.createTempFile("first", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        BitmapFactory.decodeFile(f.getPath());
        f.delete();
    }
}
