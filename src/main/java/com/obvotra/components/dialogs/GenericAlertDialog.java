/*
 * Shows a plain alert with an optional title, a message and one neutral button; title must not be
 * null, since it is compared with equals.
 */
package com.obvotra.components.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import com.obvotra.components.R;
import com.obvotra.components.utils.Utils;

public class GenericAlertDialog {

    private static final String TAG = "AlertDialog";

    public static void alert(String title, String message, Context context) {

        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        // An empty title leaves the dialog without a title
        if(!title.equals("")) {
            bld.setTitle(title);
        }
        bld.setMessage(message);
        // A null listener means the button only closes the dialog.
        bld.setNeutralButton(context.getString(R.string.ok2), null);
        Utils.log_d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

}
