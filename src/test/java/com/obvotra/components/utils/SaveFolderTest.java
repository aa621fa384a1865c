/*
 * Tests picking the default save folder and naming temp files in Save. changeDefaultFolder returns
 * an empty string at once and starts DirectoryPicker for a result with CHANGE_DIR. The test then
 * drives the picker's list, whose first entry is "..", followed by the subfolders. A path label
 * and a choose button are the first two children of the list's parent, and the chosen folder comes
 * back as the chosenDir extra. The second test checks that temp names are reused within a limit
 * and that a copy from a missing temp file reports false.
 */
package com.obvotra.components.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SaveFolderTest {

    @Test
    public void changeDefaultFolderReturnsTheFolderPickedInDirectoryPicker() throws Exception {
        File pictures = Files.createTempDirectory("pictures").toFile();
        new File(pictures, "Trips").mkdir();
        new File(pictures, "art").mkdir();
        new File(pictures, "notes.txt").createNewFile();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals("", Save.changeDefaultFolder(caller, pictures.getPath()));
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(Save.CHANGE_DIR, started.requestCode);

        DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, started.intent).setup().get();
        ListView list = picker.getListView();
        ViewGroup screen = (ViewGroup) list.getParent();
        // notes.txt is not listed, and "art" comes before "Trips" although 'T' sorts before 'a' in
        // ASCII, so the listing order ignores case.
        assertEquals(3, list.getCount());
        assertEquals("..", list.getItemAtPosition(0));
        assertEquals("art", list.getItemAtPosition(1));
        // into Trips (only ".." there), up again, into Trips, then the button
        list.performItemClick(null, 2, 2);
        assertEquals(1, list.getCount());
        // ".." goes back up to pictures, where Trips is again at position 2.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        // Child 0 of the screen is the label with the current path; child 1 is the button that
        // returns it.
        assertEquals(new File(pictures, "Trips").getPath(), ((TextView) screen.getChildAt(0)).getText().toString());
        screen.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(new File(pictures, "Trips").getPath(), result.getStringExtra("chosenDir"));
    }

    @Test
    public void tempNamesComeRoundAgainAndAFailedCopyIsNoSuccess() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        File cache = Files.createTempDirectory("stickers").toFile();
        for (int n = 0; n < 30; n++) // each download is written under the name it is given
            new File(Save.selectTempFilename(a, cache.getPath(), "sticker", "", 10)).createNewFile();
        assertTrue(cache.list().length <= 11);
        // There is no temp file named "gone", so the copy must report false.
        assertFalse(Save.copyFromTemp(a, cache.getPath(), "gone", Files.createTempDirectory("out").toString(), "copy.jpg", true));
    }
}
