package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvotra.components.R;

public class Hinter {

    /**
     * Shows the hint only the first time it is asked for with prefKey. The key is stored as soon
     * as the dialog is shown, so dismissing it with back also counts as seen.
     */
    public static void hinter_dialog(Activity activity, String prefKey, String title, String msg1, String msg2) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        if (prefs.getBoolean(prefKey, false))
            return;
        prefs.edit().putBoolean(prefKey, true).commit();

        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
        bld.setTitle(title);
        bld.setMessage(msg1 + "\n\n" + msg2);
        bld.setPositiveButton(R.string.ok_normal, null);
        bld.show();
    }
}
