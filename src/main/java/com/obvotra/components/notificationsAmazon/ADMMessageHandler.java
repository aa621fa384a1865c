/*
 * Handles Amazon Device Messaging callbacks for the app. onCreate stores the application context
 * in a static field and resolves the launcher activity class. onRegistered reports the device and
 * its new registration id to a server, and onUnregistered asks the server to drop that id. Errors
 * and incoming messages become a single replaceable notification. generateDeviceId reads the
 * static context, so it works only after onCreate has run.
 */
package com.obvotra.components.notificationsAmazon;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.obvotra.components.R;
import com.obvotra.components.license.Security;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class ADMMessageHandler extends ADMMessageHandlerBase {
	
	private final String CREATE_URL = "http://assets.device-registry.example/devices/create_mobile/1";
	private final String DELETE_URL = "http://assets.device-registry.example/devices/delete_mobile/1";
	private final String TAG = "ADMMessageHandler";
	
    private NotificationManager mNotificationManager;
	/**
	 * Static so that the static generateDeviceId can reach it; assigned in onCreate.
	 */
	public static Context context = null;

    /**
     * Stays null if the launcher class cannot be loaded, and sendNotification then builds a
     * notification with no tap action.
     */
    public Class<?> activity = null;
	
	public ADMMessageHandler(String uniqueIdentifier) {
		super(uniqueIdentifier);
	}

	public ADMMessageHandler() {
		super(ADMMessageHandler.class.getName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// The notification opens the app at its launcher screen.
		try {
			// Loads the class by name from the launch intent's component; a failure is only logged
			// and leaves activity null.
			activity = Class.forName(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			Utils.log_printStackTrace(e);
		}
	}
	
	@Override
	protected void onRegistered(final String newRegistrationId) {
		//API Call: post device info to the server
		try {
			// Two-digit SDK level, an underscore, then the hashed device id; for example SDK 9
			// yields "09_" followed by the hash.
			String device_token = String.format("%02d", Build.VERSION.SDK_INT)+"_"+generateDeviceId();
			String device = Build.MANUFACTURER+"-"+Build.MODEL;
			// Spaces become dashes, so manufacturer "Acme" and model "Tab 7" give "Acme-Tab-7" in
			// the query string.
			device = device.replaceAll(" ", "-");
			String platform ="android";
			String app_id =  getAppId(context.getPackageName());
			String lang = Utils.getLocale(context);
			// Stays 0 when the package info lookup fails, and that 0 is still sent.
			int version = 0;
			try {
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				version = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Utils.log_e(TAG, "package info problem");
			}              
			
			// Every value travels in the query string of the POST; the registration id is also
			// sent in a RegistrationId header.
			String uri = CREATE_URL+"?device_token="+device_token+"&device="+device+"&platform="+platform+"&app_id="+app_id+"&version="+version+"&lang="+lang+"&reg_id="+newRegistrationId;
			URL url = new URL(uri);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("RegistrationId", newRegistrationId);
			// Reading the response code is what sends the request. The code is not checked, so any
			// HTTP reply is logged as registered.
			con.getResponseCode(); 
			
			Utils.log_i(TAG, "Registered");
			
			context = getApplicationContext();
		} catch (MalformedURLException e) {
			Utils.log_e(TAG, "Malformed URL: "+CREATE_URL);
			Utils.log_printStackTrace(e);
		} catch (ProtocolException e) {
			Utils.log_e(TAG, "Protocol error requesting POST.");
			Utils.log_printStackTrace(e);
		} catch (IOException e) {
			Utils.log_e(TAG, "Error trying to get response from server. URL: "+CREATE_URL);
			Utils.log_printStackTrace(e);
		}
	}
	
	@Override
	protected void onUnregistered(final String registrationId) {
		//API Call: remove the device registration from the server
		try {
			HttpURLConnection con = null;
			URL url = new URL(DELETE_URL+"?reg_id="+registrationId);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setRequestMethod("GET");
			// The first call sends the GET; later calls return the same stored code.
			con.getResponseCode();
			// -1 means the reply had no valid HTTP status line, and in that case nothing is
			// logged.
			if(con.getResponseCode() != -1) {
				Utils.log_i(TAG, "Response code "+con.getResponseCode());
				Utils.log_i(TAG, "Response "+con.getHeaderFields());
			}
		} catch (MalformedURLException e) {
			Utils.log_printStackTrace(e);
		} catch (ProtocolException e) {
			Utils.log_printStackTrace(e);
		} catch (IOException e) {
			Utils.log_printStackTrace(e);
		}
	}

	@Override
	protected void onRegistrationError(final String errorId) {
		// Known ADM error ids get their own log line and any other id is logged as it is; every
		// case ends with the same "Error!" notification.
		if (errorId.equals("AUTHENTICATION_FAILED")) {
			Utils.log_e(TAG, "User needs to re-register device with Amazon.");
		} else if (errorId.equals("INVALID_SENDER")) {
			Utils.log_e(TAG, "API Key wasn't recognized");
		} else if (errorId.equals("SERVICE_NOT_AVAILABLE")) {
			Utils.log_e(TAG, "Could not connect to ADM service.");
		} else {
			Utils.log_e(TAG, "Another error");
			Utils.log_e(TAG, errorId);
		}
		String msg = "Error!";
		sendNotification(msg);
	}

	@Override
	protected void onMessage(final Intent intent) {
		Utils.log_i(TAG, "MESSAGE");
		String msg = "";
		final Bundle extras = intent.getExtras();
		// Messages without extras are dropped; otherwise the "message" extra becomes the
		// notification text, even if it is null.
		if (extras != null) {
			Utils.log_i(TAG, msg);
			msg = extras.getString("message");
			sendNotification(msg);
		}
	}
	
    @SuppressLint("NewApi")
	private static String generateDeviceId() {
        // Joins ANDROID_ID with the hardware serial, or with "zz" below GINGERBREAD where
        // Build.SERIAL is not read, and returns Security.sha1Hash of the joined string.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serialId = "zz";
        if (Constants.SDK>=Build.VERSION_CODES.GINGERBREAD) {
            serialId = android.os.Build.SERIAL;
        }
         id = Security.sha1Hash(id+serialId);
       	return id;
    }
    
    private void sendNotification(String msg) {
    	Uri soundNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    	
    	// setOnlyAlertOnce keeps the sound from replaying when a new message updates a
    	// notification that is still showing.
    	NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentTitle(getString(R.string.app_name))
                .setSound(soundNotification)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);
                
    	if (activity!=null) {
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	                new Intent(context, activity), 0);

	        mBuilder.setContentIntent(contentIntent);
    	}
        // The manager is fetched once and reused for later notifications from this handler.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // The fixed id 1 makes each new message or error replace the previous notification instead
        // of stacking.
        mNotificationManager.notify(1, mBuilder.build());
    }
    
    /**
     * Ids for the Amazon side, where free and pro builds share one id, e.g. com.photofacer and
     * com.photofacerfull both give 46. Unlisted packages and several listed ones give 0, and
     * package_name must not be null.
     */
    public static String getAppId(String package_name) {
    	if (package_name.equals("com.superbanner"))
			return "44";
		//banner pro
		else if (package_name.equals("com.superbannerfull"))
			return "44";
		//photo montager
		else if (package_name.equals("com.photomontager"))
			return "47";
		//photo montager pro
		else if (package_name.equals("com.photomontagerfull"))
			return "47";
		//super photo
		else if (package_name.equals("com.superphoto"))
			return "45";
		//super photo pro
		else if (package_name.equals("com.superphotofull"))
			return "45";
		//pix animator
		else if (package_name.equals("com.obvotra.pixanimator"))
			return "0";
		//photo facer
		else if (package_name.equals("com.photofacer"))
			return "46";
		//photo facer pro
		else if (package_name.equals("com.photofacerfull"))
			return "46";
		//lanritro
		else if (package_name.equals("com.lanritro"))
			return "0";
		//lanritro pro
		else if (package_name.equals("com.paintlefull"))
			return "0";
		else 
			return "0";
    }
}
