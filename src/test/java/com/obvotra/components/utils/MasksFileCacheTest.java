/*
 * Tests two disk-backed singletons. Masks keeps only its three newest entries and deletes the file
 * of each one it evicts. FileCache names each cached file by the url's hash code, and clear must
 * empty its whole directory, subfolders included.
 */
package com.obvotra.components.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.RectF;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MasksFileCacheTest {

    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void masksKeepTheLastThreeAndDeleteTheEvictedFiles() throws Exception {
        Masks masks = Masks.getInstance(app);
        File[] files = new File[4];
        for (int i = 0; i < 4; i++) {
            // Indices are expected to come out as 0, 1, 2, 3, one new index per call.
            int index = masks.getNewMaskFileIndex();
            assertEquals(i, index);
            files[i] = masks.getMaskFile(index);
            masks.addMask(index, "/photos/p" + i + ".jpg", files[i].getPath(), "", new RectF(1, 2, 3, 4));
        }
        // After the fourth add, the oldest entry, p0, must be gone from the list and its mask file
        // deleted from disk.
        assertNull(masks.findMask("/photos/p0.jpg"));
        assertFalse(files[0].exists());
        assertEquals(files[3].getPath(), masks.findMask("/photos/p3.jpg").mask_path);
        assertEquals(3, masks.getMasks().size());
    }

    @Test
    public void fileCacheNamesUrlsAndClears() throws Exception {
        FileCache fc = FileCache.getInstance(app);
        String url = "http://cdn.vendor.example/a.png";
        File f = fc.getFile(url);
        // The file name is the decimal String.hashCode of the url, which can be negative, such as
        // "-123".
        assertEquals(String.valueOf(url.hashCode()), f.getName());
        File dir = f.getParentFile();
        Files.writeString(f.toPath(), "x");
        // A nested folder holding a file checks that clear removes subfolders too, leaving the
        // directory with no entries.
        new File(dir, "images").mkdir();
        Files.writeString(new File(dir, "images/b").toPath(), "y");
        fc.clear(app);
        assertEquals(0, dir.list().length);
    }
}
