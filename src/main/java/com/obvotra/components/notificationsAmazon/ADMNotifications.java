package com.obvotra.components.notificationsAmazon;

import android.content.Context;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.development.ADMManifest;
import com.obvotra.components.utils.Utils;

public class ADMNotifications {

	private static String TAG = "ADMNotifications";

	//if ADM is available then start the registration process
	public static void registerDevice(Context context) { 
		if(isADMAvailable()) {
			Utils.log_i(TAG, "ADM available.");
			Utils.log_i(TAG, "Checking Manifest.");

			//calls the methods in the ADMManifest class that check if the required
			//permissions are set in the manifest file
			ADMManifest.checkManifestAuthoredProperly(context);
			ADM adm = new ADM(context);
			//if no registration id exists
			if (adm.getRegistrationId() == null) {
				Utils.log_i(TAG, "Registering device.");
				//call to start the registration process
				adm.startRegister(); 
				if(adm.getRegistrationId()!=null)
					Utils.log_i(TAG, "REG_ID "+ adm.getRegistrationId());
			}
		}
	}
	
	public static Boolean isADMAvailable() {
		Boolean ADMAvailable = false;

		//test if the ADM class exists
		try {
			Class.forName("com.amazon.device.messaging.ADM");
			ADMAvailable = true;
		} catch(ClassNotFoundException e) {
			ADMAvailable = false;
		}

		return ADMAvailable;
	}
	
	public static void unregisterDevice(Context context) { 
		ADM adm = new ADM(context);
		
		if(adm.getRegistrationId()!=null)
			Utils.log_i(TAG, "REG_ID "+ adm.getRegistrationId());
		//begin the unregistration process
		adm.startUnregister();
	}
}
