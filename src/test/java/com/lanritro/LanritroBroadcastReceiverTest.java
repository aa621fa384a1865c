/*
 * Checks that a push-message broadcast reaches the app's receiver, which starts
 * LanritroIntentService under a wake lock. Running the service posts notification 1 with the
 * message text and a content intent that opens Adjust, and it releases the lock.
 */
package com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LanritroBroadcastReceiverTest {

    @Test
    public void gcmPushIsShownAsANotificationThatOpensAdjust() {
        Application app = RuntimeEnvironment.getApplication();
        // sent as Google's messaging service sends a push to the app
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.lanritro").setPackage("com.lanritro").putExtra("message", "New stickers!"));
        // Broadcast delivery runs on the main looper, so the looper is drained before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LanritroIntentService.class.getName(), started.getComponent().getClassName());
        // The lock is taken before the service runs and must still be held at this point.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // handleIntent runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(LanritroIntentService.class, started).create().handleIntent();

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("New stickers!", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Adjust.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Finishing the work must release the lock.
        assertFalse(lock.isHeld());
    }
}
