package com.obvotra.components.featured;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
}
