/*
 * Reports whether a network is connected and tells the user when none is, with a dialog whose
 * title is empty and whose message is the no_internet string.
 */
package com.obvotra.components.internet;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.GenericAlertDialog;

public class InternetUtils {

	public static boolean isInternetOn(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when there is no default network, so null counts as
		// offline, as does a network that is known but not yet connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Tells the user there is no internet connection; OK closes the dialog. */
	public static void showNoInternetDialog(Activity activity) {
		GenericAlertDialog.alert("", activity.getString(R.string.no_internet), activity);
	}
}
