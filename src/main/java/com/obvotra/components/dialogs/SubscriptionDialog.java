/*
 * Offers two static helpers that build and show AlertDialogs: one asks the user to subscribe and
 * opens a given activity if they confirm, the other shows a plain message.
 */
package com.obvotra.components.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.obvotra.components.R;
import com.obvotra.components.utils.Utils;

public class SubscriptionDialog {
    /**
     * The dialog can be cancelled. OK starts nextActivity from the passed context, while the
     * negative button's empty listener just lets the dialog close.
     */
    public static void show(final Context context, final Class<?> nextActivity) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setIcon(android.R.drawable.ic_dialog_alert);
        bld.setCancelable(true);
        bld.setTitle(R.string.subscribed_users_only);
        bld.setMessage(R.string.subscription_only);
        bld.setPositiveButton(R.string.ok_normal,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, nextActivity));
                    }
                }
        );

        bld.setNegativeButton(context.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

        bld.show();
    }

    public static void alert(String title, String message, Context context) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        // An empty title leaves the dialog without one; the message is logged under the INVENTORY
        // tag before the dialog is shown.
        if (!title.equals(""))
            bld.setTitle(title);
        bld.setMessage(message);
        bld.setNeutralButton(context.getString(R.string.ok2), null);
        Utils.log_d("INVENTORY", "Showing alert dialog: " + message);
        bld.create().show();
    }
}
