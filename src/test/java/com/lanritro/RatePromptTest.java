/*
 * Exercises the rate dialog's thresholds by writing the launch count and first-launch time to the
 * default preferences before each start of Adjust, then presses each of its three buttons.
 * launch() returns the showing dialog that is not an AlertDialog, which is how the rate dialog is
 * told apart from the Add dialog.
 */
package com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    /**
     * One day in milliseconds; the L suffix makes the product a long, so days * DAY stays in long
     * arithmetic.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    Adjust adjust;

    /** Adjust started after `launches` launches, the first `days` days ago; the rate dialog or null. */
    Dialog launch(long launches, long days) {
        // commit writes synchronously, so both values are stored before the activity reads them
        // when it is created.
        prefs.edit().putLong("launch_count", launches)
                .putLong("date_firstlaunch", System.currentTimeMillis() - days * DAY).commit();
        // Clearing the dialog record keeps an earlier launch's rate dialog from being returned
        // again.
        ShadowDialog.reset();
        adjust = Robolectric.buildActivity(Adjust.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (!(d instanceof AlertDialog) && d.isShowing())
                return d;
        return null;
    }

    @Test
    public void theRatePromptComesAfterTwentyLaunchesAndTenDays() {
        // 19 launches over 30 days is too few launches; 20 launches over 9 days is too few days;
        // 20 launches over 11 days meets both limits, so the dialog shows.
        assertNull(launch(19, 30));
        assertNull(launch(20, 9));
        Dialog rate = launch(20, 11);
        button(rate, "Rate Lanritro").performClick();
        Intent market = shadowOf(adjust).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.lanritro", market.getDataString());
        assertFalse(rate.isShowing());

        // After Rate, the prompt still shows on later launches. "Remind me later" only closes it,
        // while "No, thanks" sets dontshowagain, after which even 40 launches over 60 days show
        // nothing.
        rate = launch(25, 12);
        button(rate, "Remind me later").performClick();
        assertFalse(rate.isShowing());
        rate = launch(26, 12);
        button(rate, "No, thanks").performClick();
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertNull(launch(40, 60));
    }

    Button button(Dialog dialog, String text) {
        // Looks for the label among the direct children of the first view in the dialog's content,
        // so the buttons must sit in that one layout; throws AssertionError when none matches.
        ViewGroup list = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof Button && text.equals(((Button) v).getText().toString()))
                return (Button) v;
        }
        throw new AssertionError("no button " + text);
    }
}
