/*
 * Runs push notifications end to end on a device reporting Amazon as its manufacturer. Opening
 * Settings from the Adjust activity's menu and tapping the notifications toggle registers the
 * device. An incoming message then becomes a notification, and a second tap unregisters. Each step
 * leads to a started ADMMessageHandler service, which runHandler takes from the shadow application
 * and runs in place. Registration is checked through the stored registration_id and the lines
 * appended to target/stubserver/devices.txt.
 */
package com.obvotra.components.notificationsAmazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;

import com.lanritro.Adjust;
import com.lanritro.R;
import com.lanritro.Splash;
import com.obvotra.components.activities.Settings;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ADMMessageHandlerTest {

    Application app = RuntimeEnvironment.getApplication();

    /** Runs the handler service on the next start the app's ADM receiver asked for. */
    void runHandler() {
        // Idling first lets posted main-thread work start the service before the started intent is
        // read; the class check makes a start of any other service fail here.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ADMMessageHandler.class.getName(), start.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread with the captured intent, so its
        // effects exist when the next line reads them.
        Robolectric.buildIntentService(ADMMessageHandler.class, start).create().handleIntent();
    }

    @Test
    public void settingsToggleRegistersWithTheRegistryShowsMessagesAndUnregisters() throws Exception {
        // The expected device= field in devices.txt begins with this manufacturer name.
        ShadowBuild.setManufacturer("Amazon");
        // Notifications start off, so the first click turns them on and the second turns them off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_enabled", false).commit();
        Adjust adjust = Robolectric.buildActivity(Adjust.class).setup().get();
        shadowOf(adjust).clickMenuItem(R.id.settings);
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(adjust).getNextStartedActivity()).setup().get();
        ToggleButton toggle = (ToggleButton) settings.findViewById(R.id.toggle_notifications);

        toggle.performClick();
        runHandler();
        String id = app.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE).getString("registration_id", null);
        String devices = new String(Files.readAllBytes(Paths.get("target/stubserver/devices.txt")));
        // (?s) lets .* span the other lines of the file. The token must be digits, an underscore
        // and 40 lowercase hex characters, and reg_id must equal the id stored after registration.
        assertTrue(devices, devices.matches("(?s).*create device_token=\\d+_[0-9a-f]{40}&device=Amazon-.*&reg_id=" + id + "\n.*"));

        // The broadcast carries the receive action, the app's category and its package, so the
        // app's receiver picks it up and starts the handler.
        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").addCategory("com.lanritro")
                .setPackage("com.lanritro").putExtra("message", "Fresh stickers"));
        runHandler();
        // The message is expected under notification id 1, with its text in EXTRA_TEXT.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Fresh stickers", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification is expected to open the Splash activity.
        assertEquals(Splash.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        toggle.performClick();
        runHandler();
        devices = new String(Files.readAllBytes(Paths.get("target/stubserver/devices.txt")));
        // Unregistering must append a delete line for the same reg_id as the last line of the
        // file.
        assertTrue(devices, devices.endsWith("delete reg_id=" + id + "\n"));
    }
}
