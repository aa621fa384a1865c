package com.lanritro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;

/** Test helper: real JPEG photos, and Adjust started with one shared into it. */
class Canvases {

    /** A w x h JPEG, red on the left half and blue on the right. */
    static File photo(File file, int w, int h) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.RED);
        c.clipRect(w / 2, 0, w, h);
        c.drawColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    /** Adjust opened by another app sharing the photo (ACTION_SEND image/*). */
    static Adjust shared(File photo) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        Adjust adjust = Robolectric.buildActivity(Adjust.class, send).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return adjust;
    }

    static boolean red(int c) {
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    static boolean blue(int c) {
        return Color.blue(c) > 200 && Color.red(c) < 60 && Color.green(c) < 60;
    }
}
