/*
 * Tests Search helpers that map an app key to an icon resource and a thumbnail base, and that add
 * a size marker to a thumbnail url. It also tests routing a result either to another installed
 * app's deep link or to an EffidParser in this app. MenuItems' send actions must target an
 * installed package or else offer the store page. install adds a fake package to the shadow
 * package manager, with the version code the code under test may read.
 */
package com.obvotra.components.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.obvotra.components.R;
import com.obvotra.components.internet.EffidParser;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import com.obvotra.components.Wait;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    void install(String pkg, int version) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = version;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        shadowOf(a.getPackageManager()).installPackage(pi);
    }

    @Test
    public void searchResultOpensInItsAppOrHere() throws Exception {
        assertEquals(R.drawable.icon_pf, (int) Search.getFileIconApp("photofacer"));
        assertEquals("http://cdn.vendor.example/cdn/images/newfacer_previews/", Search.getThumb("photofacer"));
        // "7.jpg" with "_s" becomes "md_7_s.jpg": "md_" goes before the last path segment and the
        // suffix before the extension.
        assertEquals("http://x.example/t/md_7_s.jpg", Search.add_md("http://x.example/t/7.jpg", 1, "_s"));
        // An unknown key must throw; reaching fail() means nothing was thrown.
        try {
            Search.getFileIconApp("paint");
            fail();
        } catch (Exception expected) {
        }

        // a result of another installed app opens there through its deep link
        install("com.photofacer", 46);
        // With that package installed, an ACTION_VIEW intent carrying the effid in its deep link
        // is expected to be started.
        Search.startFromIconApp(Search.getFileIconApp("photofacer"), a, "", "7", null);
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("com.moonlighting.photofacer://effid=7", link.getDataString());

        // a result of this app is loaded and parsed here
        File effects = Files.createTempDirectory("effset").toFile();
        Files.writeString(new File(effects, "301").toPath(), "{\"data\":[{\"effid\":\"301\",\"name\":\"Grayscale\"}]}");
        JSONObject[] parsed = new JSONObject[1];
        // Icon 0 routes the result to this app. The parser's initialize is empty, and parseJson
        // stores the parsed object, which the wait below polls for.
        Search.startFromIconApp(0, a, effects.toURI().toString(), "301", new EffidParser(a) {
            public void initialize() { }
            public void parseJson(JSONObject jo) { parsed[0] = jo; }
        });
        Wait.until(() -> parsed[0] != null);
        assertEquals("Grayscale", parsed[0].getString("name"));
    }

    @Test
    public void sendToGoesToTheInstalledAppOrOffersTheStore() {
        Uri photo = Uri.parse("file:///sdcard/Pictures/p.jpg");
        // Both packages are installed, and the intent is expected to target the first of them.
        install("com.superphoto", 90);
        install("com.superphotofull", 80);
        MenuItems.sendToSuperPhoto(a, photo);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.superphoto", sent.getPackage());
        assertEquals("image/jpeg", sent.getType());
        assertEquals(photo, sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // This app is reached under the single package name the test installs.
        install("com.obvotra.pixanimator", 1); // the animator, under its one package name
        MenuItems.sendToPixanimator(a, photo);
        assertEquals("com.obvotra.pixanimator", shadowOf(a).getNextStartedActivity().getPackage());

        // No matching package is installed, so a dialog offering the store is expected instead of
        // a send.
        MenuItems.sendToSuperBanner(a, photo);
        AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To open this you need to install SuperBanner, do you want to get it now?",
                shadowOf(store).getMessage().toString());
        store.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the start the positive button posts, so the market intent with the package
        // id is there to read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.superbanner", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
