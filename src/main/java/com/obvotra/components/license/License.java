/*
 * Singleton that runs a Google Play license check for a Licenser activity and reacts to the
 * verdict. A caller sets activity, and string_l when used, before calling check_license.
 * check_license shows a blocking progress dialog and starts a LicenseChecker with a
 * ServerManagedPolicy. The inner callback then enables the activity, records a NOT_LICENSED result
 * in the Intent i, or shows an exit/retry dialog, and destroy releases the checker.
 */
package com.obvotra.components.license;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.obvotra.components.R;
import com.obvotra.components.internet.InternetUtils;
import com.obvotra.components.utils.Utils;

import java.security.SecureRandom;
import java.util.Random;

public class License {

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

  /**
   * Filled with SecureRandom bytes each time the constructor runs, and passed to the policy
   * together with the app name and ANDROID_ID.
   */
  private static byte[] SALT = new byte[20];

  private static License license = null;

  public Class<?> next_class = null;
  public Licenser activity = null;
  public String string_l = "";
  public Intent i = null;

  private LicenseChecker mlChecker;
  private MLLicenseCheckerCallback mlLicenseCheckerCallback;

	private ProgressDialog pd;

	private License() {
		Random r = new SecureRandom();
		for (int a=0; a<20; a++) {
			// Example: nextInt 1234567 gives 1234, then 1234 % 256 = 210, then 82. Values outside
			// the byte range wrap when cast.
			SALT[a] = (byte) (r.nextInt()/1000 % 256 - 128);
		}
	}

	public static License getInstance() {
		if ( license  == null)
			license = new License();
		return license;
	}

	public boolean is_checked () {
		// True only while i carries an l_t timestamp from the last 86,400,000 ms (24 hours). In
		// this class i is set only by a NOT_LICENSED result.
		return (i!=null && i.getLongExtra("l_t", 0)
				> System.currentTimeMillis() - 24 * 60 * 60 * 1000);
	}
	
	public boolean started_checking () {
		return i != null;
	}

	public void destroy() {
		if (mlChecker != null)
			mlChecker.onDestroy();
	}

	public void check_license() {
		try {
			pd = ProgressDialog.show(activity, null, activity.getString(R.string.testing_license), true);
			pd.setCancelable(false);
		} catch (WindowManager.BadTokenException e) {
			Utils.log_e("license", "Bad token: is your activity running?? " + activity);
		}
		String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		mlLicenseCheckerCallback = new MLLicenseCheckerCallback();
		mlChecker = new LicenseChecker(
				activity, new ServerManagedPolicy(activity,new MoonObfuscator(SALT, activity.getString(R.string.app_name), deviceId)),
				BASE64_PUBLIC_KEY);
		activity.setProgressBarIndeterminateVisibility(true);
		// The check completes later through the callback, which is where pd is dismissed.
		mlChecker.checkAccess(mlLicenseCheckerCallback);
	}



	private class MLLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow(int reason) {
			if (activity.isFinishing()) {
				return;
			}
			// A RETRY verdict enables the activity here just like LICENSED.
			if ( reason == Policy.LICENSED || reason == Policy.RETRY){
				activity.enableActivity();
				pd.dismiss();
			}
		}

		public void dontAllow(int reason) {
			// Dismissing before the isFinishing check closes the progress dialog even when the
			// activity is going away.
			pd.dismiss();
			if (activity.isFinishing()) {
				return;
			}
			if (reason == Policy.RETRY) {
				displayResult(activity.getString(R.string.license_check_retry));
				if (!InternetUtils.isInternetOn(activity)) {
					InternetUtils.showNoInternetDialog(activity);
				}
			} else
			if (reason == Policy.NOT_LICENSED) {
				// Stores Security.sha1Hash(string_l) under l_c and the current time under l_t,
				// which is what is_checked and started_checking read.
				i = new Intent();
				i.putExtra("l_c", Security.sha1Hash(string_l));
				i.putExtra("l_t", System.currentTimeMillis());
				displayResult(activity.getString(R.string.license_check_error));
			}
		}

		public void applicationError(int errorCode) {
			pd.dismiss();
			if (activity.isFinishing()) {
				return;
			}
			String result = String.format(activity.getString(R.string.license_error), errorCode);
			displayResult(result);
		}

		public void displayResult(String msg) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setTitle(R.string.license_check);
			dialog.setCancelable(false);
			dialog.setMessage(msg);
			dialog.setPositiveButton(R.string.exit,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							activity.finish();
						}
					});
			dialog.setNeutralButton(R.string.retry,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Retry builds a new progress dialog and a new LicenseChecker rather
							// than reusing the old ones.
							check_license();

						}
					});

			dialog.show();
		}

	}

}
