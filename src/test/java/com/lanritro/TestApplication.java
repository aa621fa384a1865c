package com.lanritro;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The application the tests run under (robolectric.properties); the app's own is the plain
 * Application. Robolectric's native graphics set up their JNI class references once, on first use,
 * and abort the JVM when the app's image loader threads get there together ("JniConstants: Class not
 * found: java/nio/FloatBuffer"): this gets there first, on the main thread.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsToBuffer(ByteBuffer.allocate(16));
        try {
            File file = File.createTempFile("first", ".png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            BitmapFactory.decodeFile(file.getPath());
            file.delete();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
