/*
 * Shows a warning-icon dialog saying an item is for subscribers only, whose single OK button does
 * nothing but close it.
 */
package com.obvotra.components.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.obvotra.components.R;

public class ItemLockDialog {

    public static void show(final Context context, final Class<?> nextActivity) {

        android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(context);
        bld.setIcon(android.R.drawable.ic_dialog_alert);

        bld.setTitle(R.string.subscribed_users_only_amazon);
        String default_message = context.getString(R.string.subscription_only_amazon);

        bld.setMessage(default_message);

        // The empty listener leaves the dialog's default dismiss-on-click as the only effect.
        bld.setPositiveButton(R.string.ok_normal, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        bld.show();
    }

}
