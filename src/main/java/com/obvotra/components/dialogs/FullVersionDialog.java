/*
 * A static helper that builds an alert which, on confirm, hands marketUrl to whichever app handles
 * ACTION_VIEW for it.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obvotra.components.R;
import com.obvotra.components.utils.Utils;

public class FullVersionDialog {

    /**
     * Tells the user that the item needs the full version. The positive button opens marketUrl,
     * cancel only closes the dialog.
     */
    public static void showLockedDialog(final Activity activity, final String marketUrl, String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
        bld.setIcon(android.R.drawable.ic_dialog_alert);
        // Back or a touch outside also closes it.
        bld.setCancelable(true);
        bld.setMessage(message);
        bld.setPositiveButton(R.string.ok_normal, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                    marketLaunch.setData(Uri.parse(marketUrl));
                    activity.startActivity(marketLaunch);
                } catch (Exception e) {
                    Utils.log_e("market", "Error launching market app");
                }
            }
        });
        // A null listener makes this button only close the dialog.
        bld.setNegativeButton(R.string.cancel, null);
        bld.show();
    }
}
