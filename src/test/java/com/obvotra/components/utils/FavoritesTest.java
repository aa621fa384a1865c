/*
 * Tests Favorites: adding effects fetched from a catalogue, checking membership and count,
 * removing, merging ids kept in the old "favorites" preference, and clearing after a confirmation
 * dialog. The catalogue is a temp directory holding one JSON file per effect id, and its file URI
 * is passed as the query. Adding finishes asynchronously, so counts are awaited with Wait.until.
 * Refreshing and clearing are each expected to start an activity with openFavs set to true.
 */
package com.obvotra.components.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import com.obvotra.components.Wait;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void addCheckCountRemoveMigrateAndClear() throws Exception {
        // the effect catalogue the caller's query points at: one JSON reply per effect id
        File catalogue = Files.createTempDirectory("effects").toFile();
        // Each reply holds a data array with one object giving the effid and a name such as "Fx
        // 12".
        for (String id : new String[] {"12", "13", "14"})
            Files.writeString(new File(catalogue, id).toPath(), "{\"data\":[{\"effid\":\"" + id + "\",\"name\":\"Fx " + id + "\"}]}");
        String query = catalogue.toURI().toString();
        Activity a = Robolectric.buildActivity(Activity.class, new Intent("com.caller.FAVS")).setup().get();

        Favorites.addFavorite("12", a, query);
        Favorites.addFavorite("13", a, query); // while the first is still fetched
        // Both adds must land even though the second starts before the first fetch finishes; a
        // lost one would keep the count at 1 and the wait would not end.
        Wait.until(() -> Favorites.lenghtFavorites(a) == 2);
        assertTrue(Favorites.isFavorite("12", a));
        Favorites.rmFavorite("12", a);
        assertFalse(Favorites.isFavorite("12", a));
        assertEquals(1, Favorites.lenghtFavorites(a));

        // ids kept by an older version as "13,14" are fetched and merged once, then the screen reopens
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("favorites", "13,14").commit();
        Favorites.refreshFavorites(a, query);
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("openFavs", false));
        Wait.until(() -> Favorites.lenghtFavorites(a) == 2);
        assertEquals("Fx 14", Favorites.getFavsArray(a).getJSONObject(1).getString("name"));

        Favorites.clearFavs_showDialogSure(a);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(sure).getMessage().toString());
        // The negative button must leave both favorites in place.
        sure.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, Favorites.lenghtFavorites(a));
        Favorites.clearFavs_showDialogSure(a);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the main-thread work the positive button posts, so the toast and the
        // restarted activity exist before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Favorites.isEmptyFavs(a));
        assertEquals("Favorites cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("openFavs", false));
    }
}
