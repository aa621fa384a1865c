/*
 * Placeholder notification API that lets callers compile without the Google Play services library.
 * checkPlayServices reports true, registerDevice only logs an error, and the other registration
 * and storage methods have empty bodies. getAppId maps known package names to server app ids.
 */
package com.obvotra.components.notifications;

import android.app.Activity;
import android.content.Context;

import com.obvotra.components.utils.Utils;

public class Notifications {
	
	static final String TAG = "GCMNotificationsMockup";
	
	static Context context;
	
	static String regid;
	
	public static boolean checkPlayServices(Activity activity) {
		// Always true, so callers go on as if the services were present.
		return true;
	}
	
	public static void registerDevice(Activity activity) {
		Utils.log_e(TAG, "MOCKUP NOTIFICATIONS - GOOGLE PLAY SERVICES library not found");
	}
	
	public static void deleteRegistration (final Activity activity) {
		
	}
	
	public static void forceRegistrationSend(final Activity activity) {
		
	}
	
	public static void showDialogAfterUpdate(Context context,String title_update, String message_update) {
		
	}

	static void storeRegistrationId(Context context, String regId) {
		
	}

	public static void storeAppVersion(Context context) {
	}
	
	static void deleteStoredRegistrationId(Context context) {
	}
	
	/**
	 * Compares package_name against a fixed list, so it must not be null. Free and pro builds get
	 * separate ids, e.g. com.superphoto gives 11 and com.superphotofull gives 12, and any unlisted
	 * package gives 0.
	 */
	public static String getAppId(String package_name) {
		//add your app id here
		
		if (package_name.equals("com.superbanner"))
			return "5";
		//banner pro
		else if (package_name.equals("com.superbannerfull"))
			return "6";
		//photo montager
		else if (package_name.equals("com.photomontager"))
			return "8";
		//photo montager pro
		else if (package_name.equals("com.photomontagerfull"))
			return "9";
		//super photo
		else if (package_name.equals("com.superphoto"))
			return "11";
		//super photo pro
		else if (package_name.equals("com.superphotofull"))
			return "12";
		//pix animator
		else if (package_name.equals("com.obvotra.pixanimator"))
			return "14";
		//photo facer
		else if (package_name.equals("com.photofacer"))
			return "16";
		//photo facer pro
		else if (package_name.equals("com.photofacerfull"))
			return "17";
		//lanritro
		else if (package_name.equals("com.lanritro"))
			return "19";
		//lanritro pro
		else if (package_name.equals("com.paintlefull"))
			return "20";
		else 
			return "0";
	}
}
