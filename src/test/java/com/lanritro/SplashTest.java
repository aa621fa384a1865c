/*
 * Checks that Splash starts Adjust after its delay and finishes, and that Adjust, built from the
 * handed-over intent, shows the Add dialog with four choices.
 */
package com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashHandsOverToAdjustWhichOpensTheAddDialog() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Idling the main looper for 1200 ms runs the splash's delayed hand-over, so a started
        // activity is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Adjust.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Robolectric.buildActivity(Adjust.class, next).setup();
        // Idling lets Adjust open its Add dialog from posted work before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog add = Person.addDialog();
        assertTrue(add.isShowing());
        assertEquals(4, add.getListView().getAdapter().getCount());
    }
}
