package com.lanritro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.AbsListView;


import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import com.obvotra.components.Wait;

/** What the job tests share: waiting for the app's threads, the Add dialog, taps on list rows. */
public class Person {

    /** Adjust as a person opens it (with intent, or as the splash hands over when null). */
    static Adjust start(Intent intent) {
        return Robolectric.buildActivity(Adjust.class, intent).setup().get();
    }

    /** The activity that from started for a result, created with that intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertTrue(type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands child's result back to the parent that started it. */
    static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Adjust's Add dialog, opened at start or by its button. */
    public static AlertDialog addDialog() {
        AlertDialog add = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null && d.isShowing()) add = (AlertDialog) d;
        return add;
    }

    /** Scrolls to row position of a list once the app has filled it in, and taps it. */
    static void tap(AbsListView list, int position) throws InterruptedException {
        Wait.until(() -> list.getCount() > position);
        list.setSelection(position);
        Wait.until(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }
}
