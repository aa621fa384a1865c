/*
 * Checks Adjust's double-press back exit. A first press shows the back_warning toast and keeps the
 * activity open. A press 3.1 s later counts as a new first press, and a press 2 s after that
 * finishes the activity. Main-looper time is moved on with idleFor, so the test never actually
 * waits.
 */
package com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackTest {

    @Test
    public void backWarnsOnceAndASecondPressWithinThreeSecondsLeaves() {
        Adjust adjust = Robolectric.buildActivity(Adjust.class).setup().get();
        back(adjust);
        assertEquals(adjust.getString(R.string.back_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(adjust.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100)); // too late: warns again
        // Cleared so the assertion below sees only the toast raised by the second press.
        ShadowToast.reset();
        back(adjust);
        assertEquals(adjust.getString(R.string.back_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(adjust.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        back(adjust);
        assertTrue(adjust.isFinishing());
    }

    /**
     * A full press is a key down and then a key up, each dispatched through the activity.
     */
    void back(Adjust adjust) {
        adjust.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        adjust.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
