/*
 * Drives a splash screen whose licence check is refused and checks that nothing gets past it. Main
 * stores itself in the License singleton when it is created, and only its enableActivity override
 * would set its enabled flag. Splash names Main as the next screen before its superclass creation
 * runs. The test builds Main before Splash so that License already holds Main when the check
 * starts. It then runs the main looper through the refusal dialog, its Retry and its Exit, and
 * checks that Main closes without being enabled and that the splash starts no activity.
 */
package com.obvotra.components.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;

import com.obvotra.components.R;
import com.obvotra.components.license.License;
import com.obvotra.components.license.Licenser;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashLicenseActivityTest {

    /** The caller's main screen: like Adjust, it hands itself to License and waits to be enabled. */
    public static class Main extends Licenser {
        /**
         * Only enableActivity sets this, so a false value at the end proves the licence was never
         * granted.
         */
        boolean enabled;

        @Override
        protected void onCreate(Bundle b) {
            super.onCreate(b);
            // The registration happens in onCreate, so Main must be built before the splash for
            // License to have a screen to finish or enable.
            License.getInstance().activity = this;
        }

        @Override
        public void enableActivity() {
            enabled = true;
        }
    }

    /** The caller's splash. */
    public static class Splash extends SplashLicenseActivity {
        @Override
        public void onCreate(Bundle b) {
            // The next screen and app name are set before super.onCreate so they are already in
            // place when the splash's own creation runs.
            setNextActivity(Main.class);
            app_name = "Caller";
            super.onCreate(b);
        }
    }

    @Test
    public void refusedLicenceShowsExitAndRetryAndNothingPasses() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Moves the main looper's clock forward 1200 ms so that every task posted with a delay up
        // to then runs, including the one that shows the refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        // Robolectric records the most recently created AlertDialog, which here has to be the
        // refusal.
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refusal.isShowing());
        // The message and both button labels are compared with the app's string resources, so a
        // change of wording in the resources keeps the test passing.
        assertEquals(main.getString(R.string.license_check_error), shadowOf(refusal).getMessage().toString());
        assertEquals(main.getString(R.string.exit), refusal.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(main.getString(R.string.retry), refusal.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // Retry runs the check again, and idling lets the new dialog show; assertNotSame proves a
        // fresh dialog was built rather than the old one kept up.
        refusal.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(refusal, again);
        assertTrue(again.isShowing());

        // Exit on the second dialog must finish the registered Main, leave it disabled and start
        // nothing from the splash.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertFalse(main.enabled);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
