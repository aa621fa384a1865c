/*
 * Follows the other-apps menu item into DynamicOtherAppsActivity. The list fills from a server,
 * and each row shows a name, a description and a downloaded icon. A tap starts a market view
 * intent and records a click, which the server appends to STATS. A second activity is then torn
 * down while its load is held back, and the held loads run afterwards.
 */
package com.lanritro;

import static com.lanritro.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.obvotra.components.activities.DynamicOtherAppsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import com.obvotra.components.Wait;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {

    static final File STATS = new File("target/stubserver/stats.txt"); // the stand-in server's record

    @Test
    public void theOtherAppsAreListedAndATapOpensTheAppAndCountsTheClick() throws Exception {
        Adjust adjust = start(null);
        shadowOf(adjust).clickMenuItem(R.id.otherApps);
        Intent intent = shadowOf(adjust).getNextStartedActivity();
        DynamicOtherAppsActivity others = Robolectric.buildActivity(DynamicOtherAppsActivity.class, intent).setup().get();
        ListView list = (ListView) others.findViewById(android.R.id.list);
        // Three rows are expected both as adapter items and as laid-out child views, since the
        // child views are read next.
        Wait.until(() -> list.getCount() == 3 && list.getChildCount() == 3); // this app is left out
        View row = list.getChildAt(0);
        assertEquals("PhotoMontager", ((TextView) row.findViewById(R.id.appnameOtherApps)).getText().toString());
        assertEquals("PhotoMontager for your photos", ((TextView) row.findViewById(R.id.descriptionOtherApps)).getText().toString());
        ImageView icon = (ImageView) row.findViewById(R.id.imageOtherApps);
        // The icon is polled until its bitmap is 130 pixels wide, which tells the downloaded image
        // from whatever the row shows first.
        Wait.until(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 130); // the served icon, not the placeholder

        // Saving the record's length before the tap lets the wait below detect the line the click
        // appends.
        long before = STATS.length();
        row.performClick();
        Intent market = shadowOf(others).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.photomontager", market.getDataString());
        Wait.until(() -> STATS.length() > before);
        assertTrue(new String(Files.readAllBytes(STATS.toPath())).endsWith("api.otherapps.example/stats/click?app=photomontager&from=lanritro\n"));

        // left while the list still loads: the load ends quietly without its screen
        List<Runnable> loads = new ArrayList<>();
        // The paused AsyncTask executor now hands each task to the list instead of running it, so
        // the load is still pending when the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Robolectric.buildActivity(DynamicOtherAppsActivity.class, intent).setup().pause().stop().destroy();
        // The held loads run only after destroy, then the main looper is idled to deliver their
        // results. The test passes as long as nothing throws; there is no assertion here.
        for (Runnable load : loads) load.run();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
