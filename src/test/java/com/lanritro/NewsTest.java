/*
 * Checks Adjust's start-up news dialogs. The first start shows both the update notice and the
 * stickers notice, and pressing OK on one starts a view intent for its link. A second start in the
 * same run shows neither, because the news are then read. news() finds a shown AlertDialog by its
 * title in ShadowDialog's record, so that record is cleared between the two starts.
 */
package com.lanritro;

import static com.lanritro.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import com.obvotra.components.Wait;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Test
    public void thisWeeksNewsShowOnceAndOkOpensTheirLink() throws Exception {
        Adjust adjust = start(null);
        // The news come from a background task, so the test polls until both dialogs have been
        // shown rather than asserting right after start.
        Wait.until(() -> news("Update available") != null && news("New stickers") != null);
        // the update is offered: its version, 99.0, is above the installed 1.0
        assertEquals("Version 99.0 brings new effects.", shadowOf(news("Update available")).getMessage().toString());

        news("New stickers").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, so the started activity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent follow = shadowOf(adjust).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, follow.getAction());
        assertEquals("http://studio.example/", follow.getDataString());

        // Clearing the shown-dialog record makes news() see only what the second start opens;
        // otherwise the first start's dialogs would still be found.
        ShadowDialog.reset();
        start(null); // the next start: the news are read already
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one after another, so this countdown runs only once the
        // task queued before it has finished. Waiting on the latch therefore waits for that task.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown); // after the news task's download
        done.await(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(news("New stickers"));
        assertNull(news("Update available"));
    }

    /**
     * Returns the first shown AlertDialog whose title text equals title, or null if there is none;
     * String.valueOf turns a null title into "null" instead of throwing.
     */
    static AlertDialog news(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                return (AlertDialog) d;
        return null;
    }
}
