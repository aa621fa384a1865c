/*
 * Opens Settings from Adjust's menu and presses each row in turn: the notification toggle,
 * feedback mail, rate, like-us, full version and clear cache. A second test checks Adjust's own
 * full-version menu item. click() presses a row by id and returns the activity intent that press
 * started.
 */
package com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ToggleButton;

import com.obvotra.components.activities.Settings;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.utils.Masks;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    Settings settings;

    /**
     * getNextStartedActivity consumes the recorded intent, so each call returns only what this
     * press started, or null if it started none.
     */
    Intent click(int row) {
        settings.findViewById(row).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void eachSettingsRowDoesItsJob() throws Exception {
        Adjust adjust = Robolectric.buildActivity(Adjust.class).setup().get();
        shadowOf(adjust).clickMenuItem(R.id.settings);
        Intent open = shadowOf(adjust).getNextStartedActivity();
        assertEquals(Settings.class.getName(), open.getComponent().getClassName());
        settings = Robolectric.buildActivity(Settings.class, open).setup().get();

        // notifications: off (locked for 10 s), then on again
        ToggleButton toggle = (ToggleButton) settings.findViewById(R.id.toggle_notifications);
        assertTrue(toggle.isChecked());
        // Turning notifications off disables the toggle. Idling the main looper for 10 seconds
        // runs the delayed re-enable, after which the toggle can be turned back on.
        toggle.performClick();
        assertFalse(Settings.areNotificationsEnabled(settings));
        assertFalse(toggle.isEnabled());
        assertEquals(settings.getString(R.string.unregistering_notifications), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(toggle.isEnabled());
        toggle.performClick();
        assertTrue(Settings.areNotificationsEnabled(settings));

        Intent feedback = click(R.id.setting_sendfeedback);
        assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
        Intent mail = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail goes to one recipient, read as the first EXTRA_EMAIL entry, with a subject
        // naming the app and its version.
        assertEquals("feedback@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback Lanritro V1.0"));

        assertEquals("market://details?id=com.lanritro", click(R.id.setting_rate).getDataString());
        assertEquals("http://studio.example/lanritro-social.php", click(R.id.setting_likeus).getDataString());
        String full = click(R.id.setting_fullversion).getDataString();
        // The full-version link is checked only by its shape, a market details Uri ending in
        // "full"; on failure the message shows the actual value.
        assertTrue(full, full.startsWith("market://details?id=") && full.endsWith("full"));

        // clear cache: cached files, bitmaps and cut-out masks all go
        File cached = new File(IOUtils.getCacheDirectory(settings), "12345");
        cached.createNewFile();
        File photo = Canvases.photo(new File(settings.getFilesDir(), "p.jpg"), 40, 30);
        // Decoding at size 100 stores the bitmap in BitmapHelper under the path plus "?size=100",
        // which the next line confirms before the cache is cleared.
        assertNotNull(ImageUtils.decodeFile(photo.getPath(), 100));
        assertNotNull(BitmapHelper.getInstance().getBitmap(photo.getPath() + "?size=100"));
        // The mask is keyed by the photo path, which findMask uses below.
        Masks.getInstance(settings).addMask(0, photo.getPath(), cached.getPath(), "", null);
        settings.findViewById(R.id.setting_clearcache).performClick();
        assertFalse(cached.exists());
        assertNull(BitmapHelper.getInstance().getBitmap(photo.getPath() + "?size=100"));
        assertNull(Masks.getInstance(settings).findMask(photo.getPath()));
        assertEquals(settings.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFullVersionMenuOpensItsMarketPage() {
        Adjust adjust = Robolectric.buildActivity(Adjust.class).setup().get();
        shadowOf(adjust).clickMenuItem(R.id.full);
        Intent market = shadowOf(adjust).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The full version has a market page under its own package id, not the app's.
        assertEquals("market://details?id=com.paintlefull", market.getDataString());
    }
}
